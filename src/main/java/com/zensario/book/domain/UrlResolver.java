/*
 * Turns an id of unknown kind into a site path. Ids longer than 16 characters that contain "_" are
 * tried as chapter element ids on either side of the first underscore. Ids of exactly 16
 * characters are probed against books, chapters, elements, web pages, library entries, clips and
 * channels in that order, and the first match wins. Anything unresolved falls back to a book alias
 * lookup, which returns null if that fails too. buildPath shapes viewer paths and prefers a book's
 * primary publishing link.
 */
package com.zensario.book.domain;

import com.zensario.book.BookUtils;
import com.zensario.book.page.WebPage;
import com.zensario.library.Library;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;
import com.zensario.video.domain.Clip;

import org.apache.commons.lang3.StringUtils;

public final class UrlResolver {

	public final String resolve(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}

		int length = id.length();
		if (length > 16) {
			// Example: for "A_B", if A is an element the whole id is kept as the anchor;
			// otherwise, if B is an element, the anchor is B's context id.
			int index = id.indexOf("_");
			if (index != -1) {
				// check if id is a chapter element...
				ChapterElement element = ChapterElementHelper.findElementCached(id.substring(0, index));
				if (element != null) {
					Chapter chapter = element.getChapter();
					return buildPath(chapter.getBook(), chapter, id);
				}

				element = ChapterElementHelper.findElementCached(id.substring(index + 1));
				if (element != null) {
					Chapter chapter = element.getChapter();
					return buildElementPath(chapter.getBook(), chapter, element);
				}
			}
		} else if (length == 16) {
			// Probe order matters: an id that matches a book never reaches the chapter or later
			// lookups.
			Book book = BookUtils.findBookById(id);
			if (book != null) {
				if (book.isBlog()) {
					return "/r/blog/" + id;
				} else if (book.isStatic()) {
					// Static books use the public link only when a primary publishing exists and
					// is publicly accessible; otherwise they use the static load route.
					Publishing publishing = PublishingLookup.findPrimaryByBookId(book.getId());
					if (publishing != null && publishing.isPublicAccessible()) {
						return "/" + publishing.getLink();
					} else {
						return "/r/static/load/" + id;
					}
				} else if (book.isVideo()) {
					return "/r/video/" + id;
				} else if (book.isVisual()) {
					// Visual books resolve to no path.
					return null;
				} else {
					return buildPath(book, null, null);
				}
			}

			Chapter chapter = Chapter.findById(id);
			if (chapter != null) {
				book = chapter.getBook();
				if (book.isBlog()) {
					return "/r/blog/" + id;
				} else {
					// Chapters whose type lacks web support link to their book instead of to the
					// chapter.
					return chapter.getType().supportWeb() ? buildPath(book, chapter, null) : buildPath(book, null, null);
				}
			}

			ChapterElement element = ChapterElementHelper.findElementCached(id);
			if (element != null) {
				chapter = element.getChapter();
				return buildElementPath(chapter.getBook(), chapter, element);
			}

			WebPage page = WebPage.findById(id);
			if (page != null) {
				return "/r/web_page/load/" + id;
			}

			Model model = Library.findById(id);
			if (model != null) {
				return "/r/library_search/" + model.getId();
			}

			model = ModelQueries.findById(Clip.class, id);
			if (model != null) {
				return "/r/video/" + model.getAttribute("R_BOOK_ID") + "/" + model.getId();
			}

			Channel channel = Channel.findById(id);
			if (channel != null) {
				if (channel.isInternal()) {
					return "/!#/r/channel/view/" + id;
				} else {
					return "/r/forum/most_recent/" + id;
				}
			}
		}
		

		// Reached for any length when nothing above returned, including 16-character ids that
		// matched nothing.
		String documentId = BookUtils.findBookIdByAlias(id);
		if (documentId != null) {
			return "/r/viewer/book/" + documentId + "/#" + id;
		} else {
			return null;
		}
	}

	private String buildElementPath(Book book, Chapter chapter, ChapterElement element) {
		return buildPath(book, chapter, element == null ? null : element.getContextId());
	}

	/**
	 * Example: with no publishing, book "B", chapter context "C" and element "E" give
	 * "/r/viewer/book/B/C#E".
	 */
	private static String buildPath(Book book, Chapter chapter, String elementId) {
		String path = null;

		Publishing pub = PublishingLookup.findPrimaryByBookId(book.getId());
		if (pub != null) {
			path = "/" + pub.getLink();
		} else {
			path = "/r/viewer/book/" + book.getId();
		}
		
		if (chapter != null) {
			path += "/" + chapter.getContextId();
		}

		if (elementId != null) {
			path += "#" + elementId;
		}

		return path;
	}
}
