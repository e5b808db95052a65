package com.zensario.search.content;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.SearchOption;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.work.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Runs a content search over one book's chapters and reports progress and elapsed time for the
 * user interface.
 */
public final class BookSearcher
{
    /**
     * Return JSON cache size.
     *
     * @return int
     */
    public static int cacheSize()
    {
        return ChapterCache.jsonCache.size();
    }


    /**
     * The watch starts in the constructor and stops at the end of search, so elapsed time includes
     * loading or building the content file.
     */
    private final StopWatch stopWatch = new StopWatch();
    private final SearchOption searchOption;
    private final ProgressTracker progress = new ProgressTracker(0);

    /**
     * Constructor.
     */
    public BookSearcher()
    {
        this(new SearchOption());
    }

    /**
     * Constructor.
     *
     * @param searchOption Search options
     */
    public BookSearcher(final SearchOption searchOption)
    {
        this.searchOption = searchOption;
        stopWatch.start();
    }

    /**
     * Return the search options.
     *
     * @return SearchOption
     */
    public final SearchOption getSearchOption()
    {
        return searchOption;
    }

    /**
     * Return the list of matched chapter results for a search that targets book content.
     *
     * @param holder BookHolder instance
     * @param text   Text to search for
     * @return List<SearchResult>
     */
    public final List<SearchResult> search(final BookHolder holder, final String text)
    {
        try
        {
            // Blank text returns before any chapter loading, so no content file is built for an
            // empty query.
            if (StringUtils.isBlank(text))
            {
                return Collections.emptyList();
            }

            // return an array of chapters to search from
            final List<ChapterEntry> entries = new ChapterLoader().loadChapters(holder, progress);
            if (entries.isEmpty())
            {
                return Collections.emptyList();
            }

            // array of searcher objects
            final List<ChapterSearcher> searchers = new ArrayList<>();
            for (final ChapterEntry entry : entries)
            {
                final ChapterSearcher searcher = new ChapterSearcher(entry, text, searchOption);
                searchers.add(searcher);
            }

            // generate search results in parallel
            searchers.parallelStream().forEach(searcher ->
            {
                searcher.buildResult();
                progress.increment();
            });

            // only return matched elements for display
            return searchers.stream()
                    .filter(ChapterSearcher::hasMatch)
                    .map(ChapterSearcher::getResult)
                    .collect(Collectors.toList());
        }
        finally
        {
            // Runs even on failure so getElapsedSeconds stops advancing; the StopWatch cannot be
            // stopped twice, so each instance supports only one search call.
            stopWatch.stop();
        }
    }

    /**
     * Perform a search inside a chapter read from the content file and return the
     * viewer json with the findings highlighted.
     *
     * @param holder    BookHolder instance
     * @param elementId Chapter id to search in
     * @param text2find Text to search for
     * @return JsonObject or null
     */
    public final JsonObject searchById(final BookHolder holder, final String elementId, final String text2find)
    {
        final ChapterEntry entry = new ChapterLoader().findChapter(holder, elementId);

        if (entry != null)
        {
            final ChapterSearcher searcher = new ChapterSearcher(entry, text2find, searchOption);
            return searcher.buildHighlightedJson();
        }

        return null;
    }

    /**
     * Return the highlighted viewer json of each chapter of the content file whose id
     * is in the given list.
     *
     * @param holder      BookHolder instance
     * @param elementIds  Array of chapter ids included as part of the search
     * @param text2search Text to search for
     * @return JsonArray
     */
    public final JsonArray searchByIds(final BookHolder holder, final List<String> elementIds, final String text2search)
    {
        // Duplicate ids are removed before the lookup.
        final Set<String> searchables = new LinkedHashSet<>(elementIds);

        final List<ChapterEntry> items = new ChapterLoader().findChapters(holder, searchables);

        // for each chapter that was found in the search we need to return
        // the id and the html content
        final JsonArray results = new JsonArray();

        for (final ChapterEntry item : items)
        {
            final ChapterSearcher searcher = new ChapterSearcher(item, text2search, searchOption);
            final JsonObject json = searcher.buildHighlightedJson();

            // append json to our final result
            results.addValue(json);
        }

        return results;
    }

    /**
     * Return percentage completed for this content search.  This method is called by the user
     * interface.
     *
     * @return Number of at most 90
     */
    public final int getProgressPercent()
    {
        // Capped at 90 so the interface does not show completion before results are returned.
        return Math.min(90, progress.getPercent());
    }

    /**
     * Return the elapsed seconds since searching started.
     *
     * @return Float
     */
    public final float getElapsedSeconds()
    {
        return stopWatch.getTime(TimeUnit.MILLISECONDS) / 1000F;
    }
}
