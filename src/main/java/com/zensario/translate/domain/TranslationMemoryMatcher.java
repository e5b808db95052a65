/*
 * Looks up stored translations of a text into a target locale. An exact match is a target-locale
 * entry whose source entry has the same normalized text in the source locale, and such matches go
 * out under "matches". If there are none, a text of several words falls back to a fuzzy search
 * whose scored hits go under "candidates". A single-word text with no exact match returns an empty
 * object.
 */
package com.zensario.translate.domain;

import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TranslationMemoryMatcher {

    static JsonObject findMatches(Locale sourceLocale, String sourceText, Locale targetLocale) {
        JsonObject json = new JsonObject();

        // The subquery selects the ids of source entries with the same normalized text and locale.
        // The outer query keeps target-locale entries that point at one of those ids.
        List<TranslationMemory> exactMatches = ModelQueries.findAll(TranslationMemory.class, condition -> {
            condition.addEqual("R_LOCALE", targetLocale);
            condition.addInSubquery("R_SOURCE_ID", "R_ID", "R_TM", c -> {
                c.addEqual("R_TEXT", TranslationMemory.normalizeText(sourceText));
                c.addEqual("R_LOCALE", sourceLocale);
            });
        });

        if (!exactMatches.isEmpty()) {
            json.putValue("matches", JsonConverter.toJsonArrayWithMode(exactMatches, JsonMode.SIMPLE));
        } else {
            Map<String, TranslationMemory> map = new HashMap<>();
            // The text is split on single spaces, so "Hello  world" yields an empty token, which
            // the length check below drops.
            String[] split = sourceText.split(" ");
            int splitSize = split.length;
            if (splitSize > 1) {
                for (String q : split) {
                    // Only words longer than three characters are looked up, each used as-is as a
                    // whole source-locale text without normalizeText.
                    if (q.length() > 3) {
                        ModelQueries.forEach(TranslationMemory.class, c -> {
                            c.addEqual("R_TEXT", q);
                            c.addEqual("R_LOCALE", sourceLocale);
                        }, tm -> {
                            String[] items = tm.getText().split(" ");
                            int itemSize = items.length;
                            // An entry is kept when its word count lies strictly within three of
                            // the query's, e.g. 3 to 7 words for a 5-word query.
                            if (itemSize > splitSize - 3 && itemSize < splitSize + 3) {
                                // Keying by id removes duplicates when several words find the same
                                // entry.
                                map.put(tm.getId(), tm);
                            }
                        });
                    }
                }

                if (!map.isEmpty()) {
                    json.putArray("candidates", array -> {
                        ModelQueries.forEach(TranslationMemory.class, c -> {
                            c.addEqual("R_LOCALE", targetLocale);
                            c.addInValues("R_SOURCE_ID", new ArrayList<>(map.values()));
                        }, tm -> {
                            String sourceId = tm.getStringAttribute("R_SOURCE_ID");
                            // The query limited R_SOURCE_ID to the map's entries, so the
                            // candidate's source is looked up from the same map.
                            TranslationMemory item = map.get(sourceId);
                            String text = item.getText();
                            // share of non-blank characters of the query that also occur in the candidate source
                            int score = 0;
                            for (int i = 0; i < sourceText.length(); i++) {
                                if (Character.isWhitespace(sourceText.charAt(i))) {
                                    continue;
                                }
                                if (text.contains("" + sourceText.charAt(i))) {
                                    score++;
                                }
                            }

                            JsonObject tj = tm.toJson(JsonMode.SIMPLE);
                            tj.putString("sourceText", text);
                            // Each non-whitespace query character found anywhere in the candidate
                            // source adds one, but the division uses the full length including
                            // spaces. For example, "ab cd" against "abc" scores 3 over a length of
                            // 5, giving 60, which passes the > 50 cut.
                            int point = score * 100 / sourceText.length();
                            if (point > 50) {
                                tj.putInt("point", point);
                                array.addValue(tj);
                            }
                        });
                    });
                }
            }
        }

        return json;
    }
}
