package com.zensario.search.content;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;
import com.zensario.work.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds chapter json in two passes: element loading can run in parallel, but numbering depends on
 * chapter order and runs sequentially.
 */
final class ChapterCollector
{
    private final BookHolder holder;
    private final List<Chapter> chapters;
    private final ProgressTracker progress;

    /**
     * Constructor.
     *
     * @param holder   Book holder
     * @param progress ProgressTracker instance
     */
    ChapterCollector(BookHolder holder, ProgressTracker progress)
    {
        this.holder = holder;
        this.chapters = holder.getChapters();
        this.progress = progress;
        // Progress is sized for three steps per chapter: the parallel load, the sequential build,
        // and the searcher pass in BookSearcher; 10 chapters give a total of 30.
        this.progress.setTotal(chapters.size() * 3);
    }

    /**
     * Return a list of chapter objects generated from the parsed book chapters.
     *
     * @return List
     */
    final List<ChapterEntry> collect()
    {
        final Book book = holder.getBook();

        // Phase 1: load the elements of each chapter in parallel
        chapters.parallelStream().forEach(item ->
        {
            if (!item.isExcludedFromSearch())
            {
                // Each parallel worker needs its own request context with the book cached, since
                // contexts are not shared across threads.
                RequestContext.runInContext(() ->
                {
                    RequestContext.cacheModel(book);
                    holder.getChapterElements(item);
                });
            }
            // Incremented for excluded chapters too, so the count still reaches one step per
            // chapter.
            progress.increment();
        });

        // Phase 2: build the chapter json sequentially so numbering follows chapter order
        final List<ChapterEntry> result = new ArrayList<>();
        RequestContext.runInContext(() ->
        {
            RequestContext.cacheModel(holder.getBook());
            try (NumberingContext numberingContext = NumberingContext.currentContext())
            {
                final Book web_book = holder.getBook();
                final Theme theme = holder.getTheme();

                // setup numbering context
                numberingContext.setBook(web_book);
                // The numbering context is reset once before the loop; counters then advance with
                // each chapter in order.
                numberingContext.resetFromChapterTitle();

                String partName = null;
                for (final Chapter item : chapters)
                {
                    if (item.isPart() && item.isRenumbered())
                    {
                        numberingContext.resetChapterCounter();
                    }

                    // set the chapter for section numbering
                    numberingContext.setChapter(item);

                    // reset part name
                    if (item.isRenumbered() || item.isBackMatter())
                    {
                        partName = null;
                    }

                    // compute the section number
                    final String sectionNumber = SectionNumber.formatChapterNumber(item, theme);
                    if (sectionNumber != null)
                    {
                        // store the section number as a chapter setting
                        item.setConfig("numbering", sectionNumber);
                    }

                    if (!item.isExcludedFromSearch())
                    {
                        final ChapterJsonBuilder builder = new ChapterJsonBuilder(holder, item);
                        final JsonObject json = builder.toJson();

                        if (sectionNumber != null)
                        {
                            // append the numbering content as a json key
                            json.putString("numbering", sectionNumber);
                        }

                        // Parts themselves do not get a part key; only chapters after a part carry
                        // its name.
                        if (!item.isPart() && partName != null)
                        {
                            json.putString("part", partName);
                        }

                        result.add(new ChapterEntry(json));
                    }

                    // clear entries after each chapter
                    numberingContext.clearEntries();

                    // update the current part name if this chapter is a part title;
                    // the part names are added as a json entry to give the search
                    // results the context of their part
                    if (item.isPart())
                    {
                        partName = item.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
                        if (sectionNumber != null)
                        {
                            // The section number is prefixed without a separator, e.g. "II. " +
                            // "Origins" gives "II. Origins".
                            partName = sectionNumber + partName;
                        }
                    }

                    progress.increment();
                }
            }
        });

        return result;
    }
}
