/*
 * Runs an HTML export of a book in the background and reports progress or collected errors as
 * JSON. The constructor builds a BookHtmlExporter from the book and reference id. doWork drives
 * that exporter under the requesting user and the book's locale, and decorateJson reads the same
 * exporter's state.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.WrappedException;
import com.zensario.epub.BookHtmlExporter;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.work.Work;

/**
 * Asynchronous work to export html.
 */
public class ExportHtmlWork extends Work {

    private final String id;
    private final User user;
    private final Book book;
    private final BookHtmlExporter maker;

    public ExportHtmlWork(String id, User user, Book book) {
	this.user = user;
	this.id = id;
	this.book = book;
	this.maker = new BookHtmlExporter(book, id);
    }

    @Override
    public final JsonObject decorateJson(final JsonObject json) {
	// Completed work gets an errors array when the exporter holds items. Unfinished work instead
	// takes the exporter's current progress.
	if (isCompleted()) {
	    if (maker.hasItems())
		json.putArray("errors", jsonArray -> {
		    maker.getItems().forEach(d -> {
			jsonArray.addValue(d.toJson());
		    });
		});
	} else {
	    setProgress(maker.getProgress());
	}
	return json;
    }

    @Override
    protected final void doWork() {
	RequestContext.runAs(user, () -> {
	    new LocaleRunner();
	    // The book is cached in the request context before exporting, inside the user and locale
	    // wrappers.
	    LocaleRunner.runWithLocale(user, book.getLocale(), () -> {
		RequestContext.cacheModel(book);
		try {
		    this.maker.exportHtml(new ContextInitializer(id,null));
		} catch (WrappedException ex) {
		    maker.addItem(new ErrorReport(
			    ErrorType.DRM_FAILED, null, null, "DRM_FAILED: "
			    + ex.getMessage()));
		    fail(ex);
		} catch (Throwable throwable) {
		    maker.addItem(new ErrorReport(throwable));
		    fail(throwable);
		} finally {
		    // The numbering context is closed however the export ends.
		    NumberingContext.closeContext();
		}
	    });
	});
    }
}
