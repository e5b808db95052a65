/*
 * Keeps one shared in-memory index from alternative keyword terms to keyword names, built from
 * every keyword on the first lookup, and answers lookups limited to the keyword groups that apply
 * to a book. The add, update and remove methods persist their change and patch the index only when
 * it has already been built. The index is nested as alternativeKeywords, then term, then keywords,
 * then keyword id, then an object whose keyword field holds the name. The lookup and change
 * methods are synchronized on the single instance, so they never interleave.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class AlternativeKeywordCache {
    private static final AlternativeKeywordCache instance = new AlternativeKeywordCache();

    /**
     * Stays null until the first non-blank lookup, and getCache returns null until then.
     */
    private JsonObject cache;

    public static AlternativeKeywordCache getInstance() {
        return instance;
    }

    private AlternativeKeywordCache() {
    }

    /**
     * Returns a set of keyword names matching the given alternative keyword for a specific book.
     * <p>
     * Searches keyword groups that apply to the book for matches. The search term is normalized (lowercased and whitespace-stripped)
     * before matching against cached alternative keyword data.
     * </p>
     *
     * @param book
     * the book to search within. Resolves locale and document scope for valid keyword groups.
     *
     * @param alternativeKeyword
     * the term to search for (case-insensitive).
     *
     * @return a set of matching keyword names; empty set if blank input or no matches
     */
    public final synchronized Set<String> findKeywordIds(Book book, String alternativeKeyword) {
        if (StringUtils.isBlank(alternativeKeyword)) {
            return Collections.emptySet();
        }

        // Built lazily from all stored keywords; until then the change methods skip index work.
        if (cache == null) {
            cache = new JsonObject();

            JsonObject keywords = new JsonObject();

            cache.putValue("alternativeKeywords", keywords);

            Keyword.listAll().forEach(keyword -> indexKeyword(keywords, keyword));
        }

        // Terms are normalized the same way as in indexKeyword, so "Foo Bar" and "foobar" both
        // look up "foobar".
        String term = StringUtils.deleteWhitespace(alternativeKeyword);

        term = StringUtils.lowerCase(term);

        JsonObject alternativeKeywords = cache.getObject("alternativeKeywords");
        JsonObject keywordIndex = alternativeKeywords.getObject(term);

        if (keywordIndex == null) {
            return Collections.emptySet();
        }

        Set<String> ids = new HashSet<>();
        JsonObject keywords = keywordIndex.getObject("keywords");
        List<KeywordGroup> groups = KeywordGroup.listAll();

        // A group counts when it targets all documents and its locale string equals the book's
        // (for example "de_DE" against "de" fails), or when its document list holds the book id; a
        // null book or null locale on either side drops the group, even if its document list holds
        // the id.
        groups.stream()
            .filter(group -> {
                if (book == null) {
                    return false;
                }

                Locale bookLocale = book.getLocale();
                Locale keywordLocale = group.getLocale();

                if (bookLocale == null || keywordLocale == null) {
                    return false;
                }

                if (group.getTarget() == DocumentTarget.ALL &&
                    bookLocale.toString().equals(keywordLocale.toString())) {
                    return true;
                }

                return group.getDocuments().contains(book.getId());
            })
            .collect(Collectors.toList()).forEach(group -> group.getKeywords().forEach(rel -> {
            String id = rel.getId();

            // Only keywords of matching groups that also carry this term are kept; the set holds
            // their names, so keywords sharing a name collapse into one entry.
            if (keywords.hasKey(id)) {
                JsonObject data = keywords.getObject(id);
                String name = data.getString("keyword");

                ids.add(name);
            }
        }));

        return ids;
    }

    public final JsonArray findKeywordIdsJson(Book book, String alternativeKeyword) {
        JsonArray json = new JsonArray();

        findKeywordIds(book, alternativeKeyword).forEach(json::addString);

        return json;
    }

    public final synchronized void addKeyword(Keyword keyword) {
        // Persisted first, then indexed only if the index exists; otherwise the lazy build will
        // pick it up.
        keyword.save();

        if (cache != null) {
            indexKeyword(cache.getObject("alternativeKeywords"), keyword);
        }
    }

    public final synchronized void updateKeyword(Keyword keyword) {
        if (cache != null) {
            var alternativeKeywords = cache.getObject("alternativeKeywords");

            // The stored copy supplies the old terms to unlink, which is why save runs last:
            // saving first would make the lookup return the new terms. Term entries left with no
            // keywords stay in the index.
            ModelQueries.getById(Keyword.class, keyword.getId()).getAlternativeKeywords().forEach(value -> {
                JsonObject obj = alternativeKeywords.getObject(StringUtils.lowerCase(StringUtils.deleteWhitespace(value)));

                if (obj != null) {
                    if (obj.hasKey("keywords")) {
                        obj.getObject("keywords").remove(keyword.getId());
                    }
                }
            });

            indexKeyword(alternativeKeywords, keyword);
        }

        keyword.save();
    }

    public final synchronized void removeKeyword(Keyword keyword) {
        if (cache != null) {
            /*
            Need to untie the associated alternative keywords from the in-memory cache
             */

            var alternativeKeywords = cache.getObject("alternativeKeywords");

            // Unlinks using the terms on the given object, not on the stored copy.
            keyword.getAlternativeKeywords().forEach(value -> {
                JsonObject obj = alternativeKeywords.getObject(StringUtils.lowerCase(StringUtils.deleteWhitespace(value)));

                if (obj != null) {
                    if (obj.hasKey("keywords")) {
                        obj.getObject("keywords").remove(keyword.getId());
                    }
                }
            });
        }

        // Every group holding the keyword drops it and is saved before the keyword itself is
        // deleted.
        KeywordGroup.listAll().forEach(group -> {
            if (group.containsKeyword(keyword)) {
                group.removeKeyword(keyword);
                group.save();
            }
        });

        keyword.delete();
    }

    private void indexKeyword(JsonObject keywords, Keyword keyword) {
        keyword.getAlternativeKeywords().forEach(value -> {
            String term = StringUtils.deleteWhitespace(value);

            term = StringUtils.lowerCase(term);

            JsonObject obj = keywords.getObject(term);

            if (obj == null) {
                obj = new JsonObject();

                obj.putValue("keywords", new JsonObject());
                keywords.putValue(term, obj);
            }

            // Keyed by id, so indexing the same keyword again overwrites its name rather than
            // adding a duplicate.
            obj.getObject("keywords").putValue(keyword.getId(), new JsonObject("keyword", keyword.getName()));
        });
    }

    public final JsonObject getCache() {
        return cache;
    }
}
