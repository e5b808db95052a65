/*
 * Runs a keyword search over several book holders as one asynchronous work item. It registers one
 * SearchBookWork subwork per holder, keyed by source id, and runs the subworks in a parallel
 * stream. Overall progress is reported after each one finishes.
 */
package com.zensario.library;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.SearchOption;
import com.zensario.work.ProgressTracker;
import com.zensario.work.Work;

import java.util.List;

public class SearchLibraryWork extends Work {
    private Library library;
    private List<BookHolder> holders;
    private String keyword;
    private SearchOption searchOption;

    public SearchLibraryWork(Library library, List<BookHolder> holders,
                             String keyword, SearchOption searchOption) {
        this.library = library;
        this.holders = holders;
        this.keyword = keyword;
        this.searchOption = searchOption;
    }

    @Override
    protected final void doWork() {
        for (var holder : holders) {
            addSubwork(holder.getSourceId(), new SearchBookWork(holder, keyword, searchOption));
        }
        // The tracker is sized by the holder count, so the percent reflects finished subworks out
        // of holders.size(). Progress is set from whichever thread completes a subwork.
        var tracker = new ProgressTracker(holders.size());
        subworks.values().parallelStream().forEach(work -> {
            tracker.runTracked(() -> {
                work.execute();
                setProgress(tracker.getPercent());
            });
        });
    }

    @Override
    protected final boolean isAsync() {
        return true;
    }
}
