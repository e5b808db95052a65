/*
 * Builds a per-book report of chapter element edits made within a date range for the books the
 * current user can list, and streams it as JSON. load must run first: it parses the range, keeps
 * an optional creator filter, and caches the user's books and their chapters by id. streamJson
 * then queries edits in the range and keeps only those on cached chapters made after the chapter's
 * creation. It records each one into a summary for all books, under the key "all", and into one
 * summary per book id, then writes every summary as a field of one JSON object.
 */
package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonStreamer;
import com.zensario.model.ModelQueries;
import com.zensario.util.MfDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class AnalyticsReport {
    private MfDate start;
    private MfDate end;
    private String creator;

    /**
     * Summaries are keyed by book id, plus the "all" entry added by streamJson; a book with no
     * recorded edits gets no entry.
     */
    private final Map<String, BookEditSummary> summaries;

    private final Map<String, Book> books;
    private final Map<String, Chapter> chapters;

    public AnalyticsReport() {
        summaries = new HashMap<>();
        books = new HashMap<>();
        chapters = new HashMap<>();
    }

    public final void load(
        final String start,
        final String end,
        final String creator
    ) {
        // Both range ends are required; a blank creator only turns the creator filter off.
        if(
            StringUtils.isBlank(start) || StringUtils.isBlank(end)
        ) {
            throw new IllegalArgumentException();
        }

        this.start = new MfDate(start);
        this.end = new MfDate(end);
        this.creator = StringUtils.isBlank(creator) ? null : creator;

        List<Book> bookList = BookUtils.listBooksSortedByTitle(RequestContext.getUser());
        for(Book book : bookList) {
            books.put(book.getId(), book);
        }

        // Only chapters of the listed books are cached, so edits on chapters of other books are
        // later skipped by the filter in streamJson.
        ModelQueries.forEach(
            Chapter.class,
            qual -> qual.addInValues("R_BOOK_ID", books.keySet()),
            chapter -> chapters.put(chapter.getId(), chapter)
        );
    }

    public final void streamJson(
        final JsonStreamer streamer
    ) {
        // The "all" summary has no book, so it records day counts but no chapter breakdown.
        BookEditSummary summaryForAll = new BookEditSummary(start, end);
        summaries.put("all", summaryForAll);

        Consumer<ChapterElement> penProcessor = modification -> {
            String chapterId = modification.getStringAttribute("R_CHAPTER_ID");
            Chapter chapter;

            if(chapters.containsKey(chapterId)) {
                chapter = chapters.get(chapterId);
            } else {
                chapter = Chapter.findById(chapterId);
                chapters.put(chapterId, chapter);
            }

            Optional<Chapter> optChapter = chapter == null ? Optional.empty() : Optional.of(chapter);

            if(optChapter.isEmpty()) {
                return;
            }

            if(modification.getCreateTimeInMillis() <= optChapter.get().getCreateTimeInMillis()) {
                // ignore edits made no later than the chapter's creation
                return;
            }

            Book book;
            Optional<Book> optBook = (
                book = books.get(optChapter.get().getStringAttribute("R_BOOK_ID"))
            ) == null ? Optional.empty() : Optional.of(book);

            if(optBook.isEmpty()) {
                return;
            }

            // An edit is counted into "all" only after its chapter and book both resolved, so the
            // total in "all" equals the sum of the per-book totals.
            summaryForAll.record(modification);

            String bookId = optBook.get().getId();

            BookEditSummary summary = summaries.get(bookId);
            if(summary == null) {
                summary = new BookEditSummary(
                    optBook.get(),
                    start,
                    end
                );
                summaries.put(bookId, summary);
            }
            summary.record(optChapter.get(), modification);
        };

        // With no books the query is skipped, and the output holds only the "all" summary, with
        // zero counts on every day of the range.
        if(!books.isEmpty()) {
            BookUtils.runInBookContext(
                () -> ChapterElementHelper.forEachElementLazy(
                    qual -> {
                        qual.addDateBetween("R_CREATE_TIME", start, end);
                        if(creator != null) {
                            qual.addEqual("R_CREATOR", creator);
                        }
                    },
                    modification -> {
                        String chapterId = modification.getStringAttribute("R_CHAPTER_ID");
                        if(chapters.containsKey(chapterId)) {
                            penProcessor.accept(modification);
                        }
                    }
                )
            );
        }

        streamer.writeObject(
            () -> summaries.forEach(
                (key, value) -> streamer.writeField(key, value.toJson())
            )
        );
    }
}
