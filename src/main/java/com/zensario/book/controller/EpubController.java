/*
 * Starts an epub export for a book or a chapter and serves the finished file. build finds the book
 * from the reference id and rejects users who neither own nor collaborate on it. It then saves any
 * changed epub theme or cover image on the book and hands an ExportEpubWork to the shared work
 * manager, returning that submission's JSON. download streams the produced file through the
 * inherited exportFile helper.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller for epub download.
 */
public class EpubController extends FileOutputController {

    @AccessControl2(roles = { Role.WRITER }, handler = BookAccessHandler.class, 
	    accessTypes = { AccessControlType.BOOK_OWNER,
	    AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER })
    public JsonObject build(User user, String referenceId, JsonObject data) {
	Book book;
	// The reference id may name a chapter or a book. A chapter lookup is tried first and its book
	// is used; otherwise the id is looked up as a book.
	Chapter chapter = Chapter.findById(referenceId);
	if (chapter != null) {
	    book = chapter.getBook();
	} else
	    book = BookUtils.findBookById(referenceId);
	// The annotation also admits reviewers, but this check lets only owners and collaborators
	// through, so a reviewer gets a 401 here.
	if (!(book.isOwner(user) || book.isCollaborator(user)))
	    throw ErrorType.ERROR_401.newException();
	// Collects whether either setting changed, so the book is saved at most once.
	boolean saveBook = false;
	String epubTheme = data.getString("epubTheme");
	String coverImage = data.getString("epubCoverImage");
	if (epubTheme != null && !epubTheme.equals(book.getStringAttribute("R_EPUB_THEME_ID"))) {
	    book.setAttribute("R_EPUB_THEME_ID", epubTheme);
	    saveBook = true;
	}
	// A request without a cover image clears a non-blank stored cover by writing null. When both
	// are empty, nothing is saved.
	if (coverImage == null && StringUtils.isNotBlank(book.getEpubCoverImage())) {
	    book.setConfig(new Object[] { "epub_cover_image", coverImage });
	    saveBook = true;
	} else if (coverImage != null && !coverImage.equals(book.getEpubCoverImage())) {
	    book.setConfig(new Object[] { "epub_cover_image", coverImage });
	    saveBook = true;
	}
	if (saveBook)
	    book.save();
	// tagId replaces only the reference id given to the work; the book resolved above stays the
	// same.
	String tagId = data.getString("tagId");
	if (tagId != null)
	    referenceId = tagId;
	return WorkManager.instance.submit(new ExportEpubWork(referenceId,
		user, book));
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public void download() {
	exportFile(ExportType.EPUB);
    }
}
