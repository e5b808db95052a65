package com.zensario.search.content;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

/**
 * Collects the matched title, elements and footnotes of one chapter with a running match total.
 */
public final class SearchResult
{
    private final JsonObject resultJson;
    private int matchCount;

    /**
     * Constructor.
     *
     * @param chapterJson Chapter json
     */
    SearchResult(JsonObject chapterJson)
    {
        // Keeps the chapter object itself, so addElement and addFootnote write into the caller's
        // JSON.
        this.resultJson = chapterJson;
    }

    /**
     * Return the count of matches found in the search result.
     *
     * @return Integer
     */
    public final int getMatchCount()
    {
        return matchCount;
    }

    /**
     * Increment match count by one.
     *
     * @param n Ignored
     */
    public final void addMatch(int n)
    {
        // The argument is ignored; each call adds exactly one.
        matchCount++;
    }

    /**
     * Append matched element text to the result's content.
     *
     * @param text  Resultant text
     * @param count Count of matches
     */
    final void addElement(String text, int count)
    {
        // The array is created on first use, so a chapter with no matched elements has none.
        final JsonArray elements = resultJson.getOrCreateArray("elements");
        elements.addString(text);

        // Elements, footnotes and addMatch all add to one total.
        matchCount += count;
    }

    /**
     * Append a footnote entry to the result json.
     *
     * @param json  Footnote json
     * @param count Count of matches
     */
    public final void addFootnote(JsonObject json, int count)
    {
        // Created on first use, like the elements array.
        final JsonArray footnotes = resultJson.getOrCreateArray("footnotes");
        footnotes.addValue(json);

        matchCount += count;
    }

    /**
     * Return this result as a JSON object.
     *
     * @return JsonObject
     */
    public final JsonObject getResultJson()
    {
        return resultJson;
    }
}
