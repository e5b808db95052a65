/*
 * Decides whether a viewer request may see a document named by the fourth path segment, which can
 * be a publishing, book, chapter or element key. A public publishing grants access at once.
 * Otherwise the key is traced to its book, and any public publishing of that book, or an owner,
 * collaborator or reviewer role, grants access. When no book resolves directly, the chapter or
 * element is traced to a publishing of its book instead.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.DocumentResolver;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.model.AccessControlHelper;

import javax.servlet.http.HttpServletRequest;

public class ViewerAccessHandler extends AccessHandler  {

	@Override
	public final boolean check(HttpServletRequest request, AccessControlType ... types) {
		String[] segments= request.getServletPath().split("/");
		// The leading slash yields an empty first element, so index 4 is the fourth path segment,
		// and shorter paths are refused.
		if (segments.length < 5) {
			return false;
		}
		String keyOrId = segments[4];
		
		Book book = null;
		Publishing publishing = DocumentResolver.resolvePublishing(keyOrId);
		if (publishing != null) {
			if (publishing.isPublicAccessible()) {
				return true;
			}
			// ** 공개되지 않은 출판에 대해서는 book 소유자, 작성자, 리뷰어만 허용함 **
			keyOrId = publishing.getBookId();
		}

		book = DocumentResolver.resolveBook(keyOrId, publishing);
		if (book == null) {
			Chapter chapter = DocumentResolver.loadChapter(toChapterId(keyOrId));
			if (chapter != null) {
				book = DocumentResolver.loadBook(chapter.getBookId());
			} else {
				ChapterElement element = DocumentResolver.loadElement(toChapterId(keyOrId));
				if (element != null) {
					book = DocumentResolver.loadBook(element.getChapter().getBookId());
				}
			}
		}
		
		if (book != null) {
			// The book's other publishings are consulted only when the key was not itself a
			// publishing, since a private publishing has already failed above.
			if (publishing == null) {
				for (Publishing publishing2: PublishingLookup.findAllByBook(book)) {
					if (publishing2.isPublicAccessible()) {
						return true; 
					}
				}
			}
			return AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER);
		}

		publishing = null;
		Chapter chapter = DocumentResolver.loadChapter(toChapterId(keyOrId));
		if (chapter != null) {
			publishing = DocumentResolver.resolvePublishing(chapter.getBookId());
		} else {
			ChapterElement element = DocumentResolver.loadElement(toChapterId(keyOrId));
			if (element != null) {
				publishing = DocumentResolver.resolvePublishing(element.getChapter().getBookId());
			}
		}
		if (publishing != null) {
			if (publishing.isPublicAccessible()) {
				return true; 
			}

			book = publishing.getBook();
			if (book != null) {
				return AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER);
			}
		}

		return false;
	}

	// '_'를 포함한 키는 앞 16자리를 id로 사용
	private static String toChapterId(String keyOrId) {
		// For example, "abcdefghijklmnop_2" becomes "abcdefghijklmnop", while keys without an
		// underscore pass unchanged.
		return !keyOrId.contains("_") ? keyOrId : keyOrId.substring(0, 16);
	}

}
