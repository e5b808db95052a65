/*
 * Builds autocomplete suggestions for a book and caches them per book id in one shared LRU cache.
 * A cache entry holds the sorted suggestion array under "values" and its build time under "time",
 * and getSuggestions rebuilds the entry when the book was updated after that time. Terms come from
 * index entry names and from chapter and heading titles, each paired with a code in which Hangul
 * syllables are split into jamo.
 */
package com.zensario.suggest;

import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.index.IndexBuilder;
import com.zensario.cache.LruCache;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggestion provider
 */
public final class SuggestionProvider {

    private static final SuggestionProvider instance = new SuggestionProvider();

    public static SuggestionProvider getInstance() {
        return instance;
    }

    /**
     * Keyed by book id, with each value an object holding "values" and "time"; capacity comes from
     * Preference.SUGGESTION_CACHE_SIZE.
     */
    private final LruCache<String, JsonObject> cache = new LruCache<>(Preference.SUGGESTION_CACHE_SIZE);

    /**
     * Retrieves query suggestions for a specific book
     * @param book Target book instance
     * @return Array of suggestion item objects
     */
    public final JsonArray getSuggestions(Book book) {
        // For example, an entry built at time 1000 for a book updated at 1500 is removed and
        // rebuilt with the current time, so one call rebuilds at most once.
        JsonObject value = getCachedEntry(book);
        // Detect when the local book content has changed beyond the cache timestamp
        if (book.getUpdateTimeInMillis() > value.getLong("time")) {
            // Drop the stale entry and rebuild it
            cache.remove(book.getId());
            value = getCachedEntry(book);
        }
        return value == null ? new JsonArray() : value.getArray("values");
    }

    /**
     * Returns the cached entry, or builds, stores and returns a new one, so it never returns null
     * and each miss costs a full scan of the book.
     */
    private JsonObject getCachedEntry(Book book) {
        String id = book.getId();
        JsonObject value = cache.get(id);
        if (value == null) {
            value = new JsonObject();
            value.putValue("values", buildEntries(book));
            value.putLong("time", System.currentTimeMillis());
            cache.put(id, value);
        }
        return value;
    }

    /**
     * Scans book structure and terminology to generate suggestion tokens
     */
    private JsonArray buildEntries(Book book) {
        HashSet<String> tokens = new HashSet<>();
        // Collect names from the book's index entries
        JsonArray indexArray = new IndexBuilder().toJsonArray(new BookHolder(book));
        // Names come from each top-level item's entries here, and again from the top-level items
        // and their entries in the next call; the set drops the duplicates.
        indexArray.forEachObject(item -> collectNames(tokens, item.getArray("entries")));
        collectNames(tokens, indexArray);
        // Collect chapter and heading titles from the navigation model
        NavigationIndex navigator = NavigatorCache.INSTANCE.navigatorFor(book);
        // A book with no navigator contributes only index names.
        if (navigator != null) {
            collectChapters(tokens, navigator.getRoot().getArray("chapters"));
        }
        List<String> sortedList = new ArrayList<>(tokens);
        Collections.sort(sortedList);
        // Encode matched tokens along with their corresponding Hangul Jamo decomposition
        return JsonConverter.buildArray(array -> sortedList.forEach(value -> {
            JsonObject subObject = new JsonObject();
            subObject.putString("v", value);
            // Convert Hangul syllables to Jamo (consonants/vowels) for Korean prefix search
            StringBuilder code = new StringBuilder();
            for (char ch : value.toCharArray()) {
                if (ch >= 0xAC00 && ch <= 0xD7A3) {
                    int uniVal = ch - 0xAC00;
                    // 588 is the 21 medials times the 28 finals; for an offset of 600 this gives
                    // cho 1, jung 12 / 28 = 0 and jong 12.
                    int cho = (uniVal / 588);
                    int jung = ((uniVal % 588) / 28);
                    int jong = (uniVal % 28);
                    code.append(INITIAL_JAMO[cho]);
                    code.append(MEDIAL_JAMO[jung]);
                    // Slot 0 of FINAL_JAMO is '\0', so a syllable with jong 0 adds only two
                    // characters.
                    if (FINAL_JAMO[jong] != 0) {
                        code.append(FINAL_JAMO[jong]);
                    }
                } else {
                    // Any character outside 0xAC00 to 0xD7A3 is copied unchanged.
                    code.append(ch);
                }
            }
            subObject.putString("code", code.toString());
            array.addValue(subObject);
        }));
    }

    private void collectNames(Set<String> terms, JsonArray objArray) {
        if (objArray == null) {
            return;
        }
        objArray.forEachObject(item -> {
            addTerm(terms, item.getString("name"));
            collectNames(terms, item.getArray("entries"));
        });
    }

    private void collectChapters(Set<String> terms, JsonArray objArray) {
        if (objArray == null) {
            return;
        }
        objArray.forEachObject(item -> {
            // A chapter uses "title" when present and "content" otherwise, and recursion covers
            // both nested chapters and headings.
            addTerm(terms, item.hasKey("title") ? item.getString("title") : item.getString("content"));
            collectChapters(terms, item.getArray("chapters"));
            collectChapters(terms, item.getArray("headings"));
        });
    }

    private static void addTerm(Set<String> terms, String str) {
        if (str != null) {
            str = str.trim();
            // Trimmed terms are kept only if longer than one character, so null, blank and
            // single-character names are dropped.
            if (str.length() > 1) {
                terms.add(str);
            }
        }
    }

    public final int size() {
        return cache.size();
    }

    public final void clear() {
        cache.clear();
    }

    /**
     * There are 19 entries, enough for cho, since the highest offset 0xD7A3 - 0xAC00 = 11171
     * divided by 588 gives 18.
     */
    private static final char[] INITIAL_JAMO = {
            0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146,
            0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e
    };

    private static final char[] MEDIAL_JAMO = {
            0x314f, 0x3150, 0x3151, 0x3152, 0x3153, 0x3154, 0x3155, 0x3156, 0x3157, 0x3158, 0x3159,
            0x315a, 0x315b, 0x315c, 0x315d, 0x315e, 0x315f, 0x3160, 0x3161, 0x3162, 0x3163
    };

    private static final char[] FINAL_JAMO = {
            '\0', 0x3131, 0x3132, 0x3133, 0x3134, 0x3135, 0x3136, 0x3137, 0x3139, 0x313a, 0x313b,
            0x313c, 0x313d, 0x313e, 0x313f, 0x3140, 0x3141, 0x3142, 0x3144, 0x3145, 0x3146, 0x3147,
            0x3148, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e
    };

}
