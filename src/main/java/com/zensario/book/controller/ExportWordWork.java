/*
 * Runs a Word export of a book, optionally limited to one chapter, as background work, and reports
 * its state as JSON. doWork fills the shared WordMaker under the user's request context and the
 * book's locale, while decorateJson reads that same maker: its progress while the work runs, and
 * its recorded reports once the work has completed. A failure is recorded as a report on the maker
 * before the work is marked failed, so later decorateJson calls can return it.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.WrappedException;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.word.WordMaker;
import com.zensario.work.Work;

public class ExportWordWork extends Work {
    private final String documentId;
    private final User user;
    private final Book book;
    /**
     * Built once in the constructor and shared between doWork, which fills it, and decorateJson,
     * which reads it.
     */
    private final WordMaker wordMaker;

    public ExportWordWork(String documentId, User user, Book book, Chapter chapter) {
        this.user = user;
        this.documentId = documentId;
        this.book = book;

        this.wordMaker = new WordMaker(book, chapter, documentId);
    }

    @Override
    public final JsonObject decorateJson(JsonObject json) {
        if (isCompleted()) {
            // Once completed, an "errors" array is added only when reports exist; otherwise the
            // JSON is returned unchanged.
            if (wordMaker.hasNumberings()) {
                json.putArray("errors", errors -> {
                    wordMaker.getNumberings().forEach(err -> errors.addValue(err.toJson()));
                });
            }
        } else {
            // While running, progress is copied from the maker on each call, so repeated polling
            // sees it advance.
            setProgress(wordMaker.getProgress());
        }
        return json;
    }

    @Override
    protected final void doWork() {
        RequestContext.runAs(user, () -> {
            LocaleRunner.runWithLocale(user, book.getLocale(), () -> {
                RequestContext.cacheModel(book);

                try {
                    wordMaker.export(new ContextInitializer(documentId, null));

                } catch (WrappedException e) {
                    // A WrappedException is reported as DRM_FAILED with its message; any other
                    // throwable falls to the generic report below.
                    wordMaker.addNumbering(new ErrorReport(ErrorType.DRM_FAILED, null, null, "DRM_FAILED: " + e.getMessage()));
                    fail(e);

                } catch (Throwable t) {
                    wordMaker.addNumbering(new ErrorReport(t));
                    fail(t);

                } finally {
                    // The numbering context is closed whether the export succeeds or fails.
                    NumberingContext.closeContext();
                }
            });
        });
    }
}
