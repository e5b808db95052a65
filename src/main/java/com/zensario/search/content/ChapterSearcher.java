package com.zensario.search.content;

import com.zensario.book.domain.SearchOption;
import com.zensario.book.editor.Finder;
import com.zensario.json.JsonObject;
import com.zensario.suggest.SearchMatch;

import java.util.List;

/**
 * Searches one chapter's json for a query, producing either a summary result or the full
 * highlighted viewer json.
 */
final class ChapterSearcher
{
    private final ChapterEntry chapter;
    private final List<Finder> finders;
    private final String text;
    private final SearchOption option;
    private final boolean highlightDisabled;

    private SearchResult result;

    /**
     * Constructor.
     *
     * @param entry  Chapter entry
     * @param text   Text to search for
     * @param option SearchOption instance
     */
    ChapterSearcher(ChapterEntry entry, String text, SearchOption option)
    {
        this.chapter = entry;
        this.text = text;
        this.option = option;

        // with a type filter the title and footnotes are not searched
        this.highlightDisabled = option.hasTypeFilter();

        // finders for the text and options
        this.finders = Finder.createFinders(text, option);
    }

    /**
     * Perform a text search inside the chapter using the given inputs.
     */
    final void buildResult()
    {
        final JsonObject chapterJson = chapter.getChapterJson();
        final JsonObject resultJson = new JsonObject();

        String chapterTitle = chapterJson.getString("title");
        if (chapterJson.hasKey("numbering"))
        {
            // Numbering is prefixed directly to the title so it can be matched and shown as one
            // string.
            chapterTitle = chapterJson.getString("numbering") + chapterTitle;
        }

        resultJson.putString("id", chapterJson.getString("id"));
        resultJson.putString("title", chapterTitle);

        if (chapterJson.hasKey("subtitle"))
        {
            resultJson.putString("subtitle", chapterJson.getString("subtitle"));
        }

        if (chapterJson.hasKey("part"))
        {
            resultJson.putString("part", chapterJson.getString("part"));
        }

        // pass result to stream processing methods
        result = new SearchResult(resultJson);

        // highlight title & count one match for this header
        if (!highlightDisabled)
        {
            final SearchMatch matcher = new SearchMatch(chapterTitle);
            matcher.search(text, option);
            if (matcher.getCount() > 0)
            {
                resultJson.putString("title", matcher.getText());
                // A title hit counts as one match no matter how many times the text occurs in it.
                result.addMatch(1);
            }
        }

        // collect elements and footnotes which match the criteria
        chapterJson.forEachString("contents", (contentType) ->
        {
            // match elements by content type
            if (option.matchesType(contentType))
            {
                // return array of two elements, the text and the match count
                final String[] matchArray = this.findMatch(contentType);
                if (matchArray != null)
                {
                    // The count travels as a string in the array and is parsed back here.
                    result.addElement(matchArray[0], Integer.parseInt(matchArray[1]));
                }
            }
        });

        // match footnotes as well
        if (!highlightDisabled)
        {
            chapterJson.forEachObject("footnotes", (jobj) ->
            {
                String[] array;
                if ((array = findMatch(jobj.getString("text"))) != null)
                {
                    final JsonObject json2 = new JsonObject();
                    json2.putString("id", jobj.getString("id"));
                    json2.putString("elementId", jobj.getString("elementId"));
                    json2.putString("text", array[0]);
                    json2.putString("label", jobj.getString("label"));

                    result.addFootnote(json2, Integer.parseInt(array[1]));
                }
            });
        }
    }

    /**
     * Return a JsonObject to display the chapter content in a text viewer:
     * id - id of the chapter
     * contents - array of objects with the highlighted HTML and whether it matched
     * footnotes - array with id, elementId, text, label and whether it matched
     *
     * @return Json object
     */
    final JsonObject buildHighlightedJson()
    {
        final JsonObject chapterJson = chapter.getChapterJson();
        final JsonObject json = new JsonObject();
        json.putString("id", chapterJson.getString("id"));

        // highlight the contents using viewer format
        json.putArray("contents", array ->
        {
            chapterJson.forEachString("contents", (str) ->
            {
                // highlight the content array
                String[] matchArray;
                final boolean matched;
                final String html;

                // match elements by content type
                if (option.matchesType(str))
                {
                    // return array of two elements, the text and the match count
                    matchArray = this.findMatch(str);
                    // Unmatched content is kept with its original html so the viewer shows the
                    // whole chapter.
                    matched = matchArray != null;
                    html = matched ? matchArray[0] : str;
                }
                else
                {
                    matchArray = null;
                    matched = false;
                    html = str;
                }

                array.addObject(jobj ->
                {
                    jobj.putString("html", html);
                    jobj.putBoolean("matched", matched);
                });
            });
        });

        if (!highlightDisabled)
        {
            // match footnotes as well
            if (chapterJson.hasKey("footnotes"))
            {
                json.putArray("footnotes", array ->
                {
                    chapterJson.forEachObject("footnotes", (jobj) ->
                    {
                        final String text = jobj.getString("text");
                        String[] matchArray;
                        final boolean matched;
                        final String html;

                        if ((matchArray = findMatch(text)) != null)
                        {
                            matched = true;
                            html = matchArray[0];
                        }
                        else
                        {
                            matched = false;
                            html = text;
                        }

                        array.addObject((json2) ->
                        {
                            json2.putString("id", jobj.getString("id"));
                            json2.putString("elementId", jobj.getString("elementId"));
                            json2.putString("text", html);
                            json2.putString("label", jobj.getString("label"));
                            json2.putBoolean("matched", matched);
                        });
                    });
                });
            }
        }

        return json;
    }

    /**
     * Return true if the search is able to match text or elements in this chapter.
     *
     * @return boolean
     */
    final boolean hasMatch()
    {
        // Valid only after buildResult; before that result is null and this throws.
        return result.getMatchCount() > 0;
    }

    /**
     * Return the search result built using the input search criteria.
     *
     * @return SearchResult instance
     */
    final SearchResult getResult()
    {
        return result;
    }

    /**
     * Find matches method loops to find text references inside a paragraph.  The buffer
     * is simulated with a string builder which stores changes (until the reset method is invoked).
     *
     * @param text The text to search for
     * @return array of string; 0 is the text matched and 1 is the # of matches; else, null
     */
    private String[] findMatch(String text)
    {
        // Finders are tried in order and the first with any hit wins; later finders are not
        // counted.
        for (Finder finder : finders)
        {
            // buffer uses a string builder to simulate changes since that
            // is all that is required and we don't want to write changes
            // to the underlying data.  The match count for these entries
            // is the only data we're interested.
            final StringBuilder buffer = finder.highlight(text);
            final int hit_count = finder.getMatchCount();

            // reset
            finder.reset();

            if (hit_count > 0)
            {
                // we only handle the first matching entry
                // for searching by types
                return new String[]
                        {
                                buffer.toString(),
                                String.valueOf(hit_count)
                        };
            }
        }

        return null;
    }
}
