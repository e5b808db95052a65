/*
 * Loads publishings, books, chapters and elements through a per-request model cache in
 * RequestContext. On a miss it falls back to a lookup and caches the result.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.book.BookUtils;
import com.zensario.model.ModelQueries;

public final class DocumentResolver {

	/**
	 * Locates publishing.
	 */
	public static Publishing resolvePublishing(final String publishingIdOrNumericId) {
		// Any Publishing already cached for the request is returned without comparing its id to
		// the argument; the other loaders behave the same way.
		Publishing publishing = RequestContext.getModel(Publishing.class);
		if (publishing == null) {
			publishing = ModelQueries.findById(Publishing.class, publishingIdOrNumericId);
			if (publishing == null) {
				// The argument may also be a book id, resolved to that book's primary publishing.
				publishing = PublishingLookup.findPrimaryByBookId(publishingIdOrNumericId);
			}

			RequestContext.cacheModel(publishing);
		}

		return publishing;
	}

	public static Book resolveBook(String bookId, Publishing publishing) {
		if (publishing == null) {
			return loadBook(bookId);
		} else {
			// When a publishing is given, its book id replaces the argument.
			bookId = publishing.getBookId();

			return loadBook(bookId);
		}
	}

	public static Book loadBook(String bookId) {
		Book book = RequestContext.getModel(Book.class);
		if (book == null) {
			book = BookUtils.findBookById(bookId);
			RequestContext.cacheModel(book);
		}

		return book;
	}

	public static Chapter loadChapter(String chapterId) {
		Chapter chapter = RequestContext.getModel(Chapter.class);
		if (chapter == null) {
			chapter = Chapter.findById(chapterId);
			RequestContext.cacheModel(chapter);
		}

		return chapter;
	}

	public static ChapterElement loadElement(String elementId) {
		ChapterElement element = RequestContext.getModel(ChapterElement.class);
		if (element == null) {
			element = ChapterElementHelper.findElementCached(elementId);
			RequestContext.cacheModel(element);
		}

		return element;
	}
}
