package com.zensario.search.content;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.BookHolder;
import com.zensario.json.JsonArray;
import com.zensario.work.ProgressTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Entry point for getting chapter json: rebuilds and writes the content file when no valid cached
 * file exists, otherwise reads from the cache.
 */
final class ChapterLoader
{
    /**
     * Return a list of chapter entries.  If no valid json content file exists for this book then
     * the chapters are collected and a new content file is written; otherwise the chapters are
     * read from the content file.
     * <p>
     * Collecting the chapters loads the chapter elements in parallel.
     *
     * @param holder   Book holder
     * @param progress Progress tracker
     * @return List of chapter entries
     */
    static List<ChapterEntry> loadChapters(BookHolder holder, ProgressTracker progress)
    {
        // if changes have been detected or no cache file exists then recreate json content
        final File file = new ContentFiles(holder).findCachedFile();

        final List<ChapterEntry> list;
        // Null covers both a detected book change and a missing or renamed file; in each case the
        // chapters are collected again.
        if (file == null)
        {
            list = new ChapterCollector(holder, progress).collect();

            // write the content file inside a request context
            RequestContext.runInContext(() -> new ContentFileWriter().writeContentFile(holder, list));
        }
        else
        {
            // load chapters from cache
            list = new ChapterCache().loadChapterList(file, progress);
        }

        return list;
    }

    /**
     * Return the chapter with the given id from the content file, or null if there is
     * no valid content file or no chapter with that id.
     *
     * @param holder Book holder
     * @param id     Chapter id
     * @return ChapterEntry or null
     */
    static ChapterEntry findChapter(BookHolder holder, String id)
    {
        // Only reads an existing cached file and never rebuilds, so a lookup before any full
        // search returns null.
        final File file = new ContentFiles(holder).findCachedFile();
        JsonArray chapters;
        // The array is assigned inside the condition so a missing file and a file without a
        // chapters array both fall through to null.
        if (file != null && (chapters = ChapterCache.loadChapterArray(file)) != null)
        {
            for (int i = 0; i < chapters.size(); i++)
            {
                if (id.equals(chapters.getObject(i).getString("id")))
                {
                    return new ChapterEntry(chapters.getObject(i));
                }
            }
        }

        return null;
    }

    /**
     * Return the chapters of the content file whose ids are in the given set, in file order.
     *
     * @param holder Book holder
     * @param ids    Chapter ids
     * @return List of chapter entries
     */
    static List<ChapterEntry> findChapters(BookHolder holder, Set<String> ids)
    {
        final File file = new ContentFiles(holder).findCachedFile();
        if (file == null)
        {
            // Empty lists instead of null let callers iterate without checks.
            return new ArrayList<>();
        }

        final JsonArray chapters = ChapterCache.loadChapterArray(file);
        if (chapters == null)
        {
            return new ArrayList<>();
        }

        final List<ChapterEntry> list = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++)
        {
            // Result order follows the file, not the order of the requested ids.
            if (ids.contains(chapters.getObject(i).getString("id")))
            {
                list.add(new ChapterEntry(chapters.getObject(i)));
            }
        }

        return list;
    }
}
