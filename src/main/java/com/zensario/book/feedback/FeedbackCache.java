package com.zensario.book.feedback;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.OpenTodoCounter;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Status;
import com.zensario.task.domain.Todo;
import com.zensario.task.domain.TodoType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide stats keyed by chapter id or book id; access to the HashMap is synchronized on the
 * instance.
 */
public final class FeedbackCache {

    private static final FeedbackCache instance = new FeedbackCache();

    public static FeedbackCache getInstance() {
        return instance;
    }

    /**
     * Values are mutated in place by onFeedbackSaved, so callers holding a returned FeedbackStats
     * see later records.
     */
    private final Map<String, FeedbackStats> cache;

    private FeedbackCache() {
        this.cache = new HashMap<>();
    }

    public final synchronized void clear() {
        this.cache.clear();
    }

    public final synchronized void evict(final String subjectId) {
        this.cache.remove(subjectId);
    }

    public final synchronized FeedbackStats getStatsForBook(final Book book) {

        final String isbn = book.getId();
        FeedbackStats target = this.cache.get(isbn);

        if (target == null) {

            target = new FeedbackStats();

            // Article feedback is queried with the book id as subject; other books are summed from
            // each chapter's stored feedback.
            if (book.isArticle()) {
                for (final Feedback feedback : ModelQueries.findAll(Feedback.class, Condition.ofPairs(new String[] { "SUBJECT", book.getId() }))) {
                    target.record(feedback);
                }
            } else {
                // Chapter totals are added into the book entry directly; this path puts no
                // per-chapter entries into the map.
                for (final Chapter chapter : book.getChapters()) {
                    accumulate(chapter, target);
                }
            }

            this.cache.put(isbn, target);
        }

        return target;
    }

    public final synchronized FeedbackStats getStatsForChapter(final Chapter chapter) {

        final String subject = chapter.getId();
        FeedbackStats target = this.cache.get(subject);

        if (target == null) {
            // Passing null makes accumulate create a fresh stats object.
            target = accumulate(chapter, null);
            this.cache.put(subject, target);
        }

        return target;
    }

    public final synchronized void onFeedbackSaved(final Feedback feedback) {

        final String subject = feedback.getSubject();

        // Absent entries are left alone and get built from storage on their next read.
        if (this.cache.containsKey(subject)) {
            this.cache.get(subject).record(feedback);
        }

        // Only a subject that finds a chapter has a book id to update; any other subject skips the
        // book entry.
        final Model chapter = Chapter.findById(subject);

        if (chapter != null) {
            final String isbn = chapter.getStringAttribute("R_BOOK_ID");
            if (this.cache.containsKey(isbn)) {
                this.cache.get(isbn).record(feedback);
            }
        }
    }

    public final synchronized void invalidate(final Book book) {

        final Condition condition = new Condition();

        if (book.isArticle()) {
            condition.addEqual("SUBJECT", book.getId());
        } else {

            final List<Chapter> chapters = book.getChapters();
            final String[] ids = new String[chapters.size()];

            // Each chapter's cached entry is dropped while collecting the ids for the feedback
            // delete.
            for (int i = 0; i < chapters.size(); i++) {
                ids[i] = chapters.get(i).getId();
                this.cache.remove(ids[i]);
            }

            condition.addInValues("SUBJECT", ids);
        }

        this.cache.remove(book.getId());
        ModelQueries.delete(Feedback.class, condition);

        final Condition todoCondition = new Condition();
        todoCondition.addEqual("SUBJECT", book.getId());
        todoCondition.addEqual("TYPE", TodoType.CHANGE_REQUEST);

        // Closed todos were already taken off the open count when they were closed.
        final Condition openTodoCondition = new Condition();
        openTodoCondition.addEqual("SUBJECT", book.getId());
        openTodoCondition.addEqual("TYPE", TodoType.CHANGE_REQUEST);
        openTodoCondition.addNotEqual("STATUS", Status.CLOSED);
        final int todoObsoleteCount = ModelQueries.count(Todo.class, openTodoCondition);
        OpenTodoCounter.getInstance().decrementBy(book.getId(), todoObsoleteCount);
        ModelQueries.delete(Todo.class, todoCondition);
    }

    /**
     * Appends to target when one is given, so a single object can gather several chapters.
     */
    private static FeedbackStats accumulate(final Chapter chapter, FeedbackStats target) {

        if (target == null) {
            target = new FeedbackStats();
        }

        for (final Feedback feedback : ModelQueries.findAll(Feedback.class, Condition.ofPairs(new String[] { "SUBJECT", chapter.getId() }))) {
            target.record(feedback);
        }

        return target;
    }

}
