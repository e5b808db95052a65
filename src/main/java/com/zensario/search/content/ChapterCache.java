package com.zensario.search.content;

import com.zensario.base.domain.Preference;
import com.zensario.cache.LruCache;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.work.ProgressTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds parsed chapter arrays in an LRU cache keyed by absolute file path, so repeated searches
 * avoid re-parsing.
 */
final class ChapterCache
{
    static final LruCache<String, JsonArray> jsonCache = new LruCache<>(Preference.BOOK_CACHE_SIZE);

    /**
     * Read and parse chapter contents from the cache file or cache.
     *
     * @param file File read
     * @return JsonArray
     */
    static JsonArray loadChapterArray(File file)
    {
        // the file path is the cache key
        final String cacheKey = file.getAbsolutePath();

        // load or parse
        JsonArray chapters = jsonCache.get(cacheKey);
        // A parsed file is cached even if its chapters array is null; nothing here evicts an entry
        // when the file is rewritten under the same path.
        if (chapters == null)
        {
            final JsonParser parser = new JsonParser(file);
            final JsonObject json = parser.parseObject();
            chapters = json.getArray("chapters");
            jsonCache.put(cacheKey, chapters);
        }

        return chapters;
    }

    /**
     * Loads chapter entries from cache file and return a populated list.
     *
     * @param file     The source cache file to read from
     * @param progress Progress tracker
     * @return List of chapter elements
     */
    static List<ChapterEntry> loadChapterList(File file, ProgressTracker progress)
    {
        final JsonArray chapters = loadChapterArray(file);

        final List<ChapterEntry> list = new ArrayList<>();
        if (chapters != null)
        {
            final int size = chapters.size();
            // The total is doubled so this load fills half and the searcher pass fills the rest; 8
            // chapters give a total of 16 with 8 added here.
            progress.setTotal(size * 2);
            chapters.forEachObject(json -> list.add(new ChapterEntry(json)));
            progress.add(size);
        }

        return list;
    }
}
