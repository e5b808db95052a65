/*
 * Counts one chapter's edits by revision type, both in total and per day, and writes them as JSON
 * with the chapter's id and title. BookEditSummary creates one per chapter and calls record with
 * the day each edit was created on.
 */
package com.zensario.analytics.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.util.MfDate;

import java.util.HashMap;
import java.util.Map;

final class ChapterEditSummary {

    // i, u, d, r
    private final int[] totals; // 0 - Inserts, 1 - Updates, 2 - Deletes, 3 - Restores

    /**
     * Maps a day key to four counters laid out like totals.
     */
    private final Map<String, int[]> dailyCounts;

    private final Chapter chapter;

    ChapterEditSummary(
        final Chapter chapter
    ) {
        totals = new int[4];
        dailyCounts = new HashMap<>();
        this.chapter = chapter;
    }

    final void record(
        final MfDate start,
        final ChapterElement modification
    ) {
        String key = start.toCompactString();
        // The day's counters are created even when the revision type matches none of the four
        // cases, so such an edit leaves an all-zero day entry; a null type makes the string switch
        // throw a NullPointerException.
        int[] bucket = dailyCounts.computeIfAbsent(key, k -> new int[4]);
        switch(modification.getStringAttribute("R_REVISION_TYPE")) {
            case "INSERT": {
                totals[0]++;
                bucket[0]++;
                break;
            }
            case "UPDATE": {
                totals[1]++;
                bucket[1]++;
                break;
            }
            case "DELETE": {
                totals[2]++;
                bucket[2]++;
                break;
            }
            case "RESTORE": {
                totals[3]++;
                bucket[3]++;
                break;
            }
        }
    }

    final JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.putObject(
            "chapter",
            chapterField -> {
                chapterField.putString("id", chapter.getId());
                String title = chapter.resolveTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.HTML_MD});
                chapterField.putString("title", title);
            }
        );

        json.putInt("i", totals[0]);
        json.putInt("u", totals[1]);
        json.putInt("d", totals[2]);
        json.putInt("r", totals[3]);

        // Days are written as an object keyed by day, in HashMap order, each with the same i, u,
        // d, r fields as the totals.
        json.putObject(
            "days",
            daysField -> dailyCounts.forEach(
                (key, counts) -> daysField.putObject(
                    key,
                    dayField -> {
                        dayField.putInt("i", counts[0]);
                        dayField.putInt("u", counts[1]);
                        dayField.putInt("d", counts[2]);
                        dayField.putInt("r", counts[3]);
                    }
                )
            )
        );

        return json;
    }
}
