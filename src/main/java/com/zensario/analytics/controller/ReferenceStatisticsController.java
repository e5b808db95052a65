/*
 * Reports chapter references between books for writers. Two kinds are handled: reference chapters,
 * which have R_REF_CHAPTER_ID set and resolve through getActualChapter, and "include" elements,
 * whose semicolon-separated content is resolved by findChapterFromInclude. summary counts
 * references per target book for references made from the user's books; get lists every reference
 * that points into one book. Element queries run inside BookUtils.runInBookContext.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.IdCounter;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

public class ReferenceStatisticsController extends BaseController {
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult load() {
		return new ViewResult("ReferenceStatistics");
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonArray summary(User user) {
		var books = BookUtils.listBooksForUser(user);
		var counter = new IdCounter();

		ModelQueries.forEach(Chapter.class, 
				filter -> {
					// Only reference chapters in the user's books are visited; the count goes to
					// the book of the chapter they point at, which need not be in that list, and a
					// null actual chapter is skipped.
					filter.addIsNotNull("R_REF_CHAPTER_ID");
					filter.addInValues("R_BOOK_ID", books);
				},
				msg -> {
					var chap = msg.getActualChapter();
					if (chap != null) {
						counter.increment(chap.getBookId());
					}
				});
		
		BookUtils.runInBookContext(
				() -> ChapterElementHelper.forEachElement(
						filter -> {
							filter.addEqual("R_TYPE", "include");
							// Restricts include elements to those whose chapter id is an R_ID of
							// an R_CHAPTER row belonging to one of the user's books.
							filter.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", filter2 -> filter2.addInValues("R_BOOK_ID", books));
						},
						msg -> {
							var chap = findChapterFromInclude(msg);
							if (chap != null) {
								counter.increment(chap.getBookId());
							}
						}));
		
		return counter.toJson();
	}
	
	/**
	 * Tries the tokens in order and returns at the first that resolves. A "_chapter" token returns
	 * Chapter.findById of its first 16 characters at once, even if that is null. A "_section"
	 * token is cut to 16 characters and looked up as an element; other tokens are looked up whole.
	 * Tokens with either suffix must hold at least 16 characters, or substring throws. Example:
	 * "p;0123456789abcdef_section" looks up "p", and if absent, "0123456789abcdef". Blank content
	 * or no hit gives null.
	 */
	public Chapter findChapterFromInclude(ChapterElement msg) {
		var mathText = msg.getContent();
		if (StringUtils.isBlank(mathText)) {
			return null;
		}
		
		var tokens = mathText.split(";");
		
		for (var token : tokens) {
			if (token.endsWith("_chapter")) {
				return Chapter.findById(token.substring(0, 16));
			}
			
			if (token.endsWith("_section")) {
				token = token.substring(0, 16);
			}
			
			var section = ChapterElementHelper.findElementCached(token);
			if (section != null) {
				return section.getChapter();
			}
		}

		return null;
	}

	/**
	 * Builds one list from two passes. The first takes reference chapters in any book whose target
	 * chapter lies in this book: "to" is the reference chapter, "from" its target. The second
	 * takes include elements in the user's books whose resolved chapter belongs to this book: "to"
	 * is the chapter holding the element, "from" the included chapter, and the element id is
	 * added.
	 */
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
	public JsonArray get(User user, Book book) {
		var listenerId = book.getId();
		var array = new JsonArray();
		
		ModelQueries.forEach(Chapter.class, 
				filter -> {
					filter.addInSubquery("R_REF_CHAPTER_ID", "R_ID", "R_CHAPTER", filter2 -> {
						filter2.addEqual("R_BOOK_ID", listenerId);
					});
				},
				chapter -> {
			var o = new JsonObject();

			var b = chapter.getBook();
			o.putString("bookId", b.getId());
			o.putString("bookTitle", b.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

			o.putString("toChapterId", chapter.getId());
			o.putString("toChapterTitle", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
			
			var sourceChapter = chapter.getActualChapter();
			o.putString("fromChapterId", sourceChapter.getId());
			o.putString("fromChapterTitle", sourceChapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

			array.addValue(o);
		});
		
		BookUtils.runInBookContext(
				() -> ChapterElementHelper.forEachElement(
						filter -> {
							filter.addEqual("R_TYPE", "include");
							filter.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", filter2 -> filter2.addInValues("R_BOOK_ID", BookUtils.listBooksForUser(user)));
						},
						msg -> {
							var chap = findChapterFromInclude(msg);
							// Compares the included chapter's R_BOOK_ID attribute with this book's
							// id.
							if ((chap != null) && chap.getStringAttribute("R_BOOK_ID").equals(listenerId)) {
								var section = msg.getChapter();
								var b = section.getBook();
								
								var o = new JsonObject();
								o.putString("bookId", b.getId());
								o.putString("bookTitle", b.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

								o.putString("toChapterId", section.getId());
								o.putString("toChapterTitle", section.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
								
								o.putString("fromChapterId", chap.getId());
								o.putString("fromChapterTitle", chap.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
								
								o.putString("element", msg.getId());
								
								array.addValue(o);
							}
						}));

		return array;
	}
}
