/*
 * Supports live export of a book as PDF, EPUB, HTML or Word, but only while the live-export
 * preference is on. changed says whether the stored export of a type is older than the book's last
 * update, provided the book has the theme and layout that type needs. build submits the matching
 * background work and returns its JSON.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

/**
 * Controller to return book export file.
 */
public class ExportFileController extends FileOutputController {

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public boolean changed(Book book, ExportType type) {
	// With live export off, this reports no change instead of failing.
	if (Preference.ENABLE_LIVE_EXPORT.isFalse())
	    return false;
	// PDF needs a theme and a page layout, EPUB a theme, HTML a theme and a viewer layout, and
	// Word a theme. Any other type is never ready.
	boolean ready = false;
	if (type == ExportType.PDF) {
	    ready = book.getPdfTheme() != null && book.getPageLayout() != null;
	} else if (type == ExportType.EPUB) {
	    ready = book.getEpubTheme() != null;
	} else if (type == ExportType.HTML) {
	    ready = book.getHtmlTheme() != null && 
		    book.getHtmlViewerLayout() != null;
	} else if (type == ExportType.WORD) {
	    ready = book.getWordTheme() != null;
	}
	if (!ready)
	    return false;
	ExportFile file = ExportFile.findByReferenceAndType(book.getId(), type);
	if (file == null)
	    return false;
	// This is true only for a stored export that is stale. For example, a file created at 1000 ms
	// for a book updated at 1500 ms gives true.
	return file.getCreateTimeInMillis() < book.getUpdateTimeInMillis();
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public JsonObject build(User user, Book book, ExportType type) {
	// Returns null when live export is off or when the type has no matching work.
	if (Preference.ENABLE_LIVE_EXPORT.isFalse())
	    return null;
	String referenceId = book.getId();
	if (type == ExportType.PDF) {
	    // The chapter argument is null here.
	    return WorkManager.instance.submit(new ExportPdfWork(referenceId,
		    user, book, null));
	} else if (type == ExportType.EPUB) {
	    return WorkManager.instance.submit(new ExportEpubWork(referenceId,
		    user, book));
	} else if (type == ExportType.HTML) {
	    return WorkManager.instance.submit(new ExportHtmlWork(referenceId,
		user, book));
	} else if (type == ExportType.WORD) {
	    return WorkManager.instance.submit(new ExportWordWork(referenceId,
		    user, book, null));
	}
	return null;
    }
}
