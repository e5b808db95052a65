package com.zensario.search.content;

import com.zensario.json.JsonObject;

/**
 * Wraps one chapter's json exactly as stored in or read from the content file.
 */
final class ChapterEntry
{
    private final JsonObject chapterJson;

    /**
     * Constructor.
     *
     * @param json JsonObject
     */
    ChapterEntry(JsonObject json)
    {
        this.chapterJson = json;
    }

    /**
     * Return the entire json object.
     *
     * @return JsonObject
     */
    final JsonObject getChapterJson()
    {
        return chapterJson;
    }
}
