/*
 * Moves a chapter from its book into another book, either directly into that book or right after a
 * given chapter. load and loadArticle render the move dialog; loadArticle uses an article's first
 * chapter. move checks edit rights on both books and looks for link conflicts through
 * ChapterLinkIndex, returning any it finds without moving. Otherwise it copies elements across
 * split keys when needed, reorders, adjusts blog types, and repoints the chapter and its tasks.
 * When the source is an article, move also queues removal of the source book.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.RemoveBookWork;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.migration.ChapterElementMigrator;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Task;
import com.zensario.work.WorkManager;

import java.util.List;
import java.util.logging.Logger;

public class ChapterMoverController extends BaseController {

	private static final Logger logger = Logger.getLogger(ChapterMoverController.class.getName());

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public ViewResult load(String layoutId, Chapter chapter) {
		JsonObject data = new JsonObject();
		data.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
		data.putString("bookId", chapter.getStringAttribute("R_BOOK_ID"));
		return new ViewResult("ChapterMove", data);
	}

	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
	public ViewResult loadArticle(Book book) {
		// Assumes the article has at least one chapter; get(0) throws on an empty list.
		Chapter chapter = book.getChapters().get(0);
		JsonObject data = new JsonObject();
		data.putValue("chapter", chapter.toJson(JsonMode.SIMPLE));
		data.putString("bookId", book.getId());
		return new ViewResult("ChapterMove", data);
	}

	@AccessControl2(roles = Role.WRITER)
	@Transactional
	public JsonObject move(User current, Chapter chapter, String chapterOrBookId) {
		Book sourceBook = chapter.getBook();
		if (!sourceBook.canEdit(current)) {
			throw ErrorType.ERROR_401.newException();
		}
		// The id is tried as a book first and only then as a chapter, whose book becomes the
		// target; if neither exists, the result is 404.
		Book targetBook = BookUtils.findBookById(chapterOrBookId);
		Chapter targetChapter = null;
		if (targetBook == null) {
			targetChapter = Chapter.findById(chapterOrBookId);
			if (targetChapter == null) {
				throw ErrorType.ERROR_404.newException();
			}
			targetBook = targetChapter.getBook();
		}
		if (!targetBook.canEdit(current)) {
			throw ErrorType.ERROR_401.newException();
		}

		if (targetBook.isArticle()) {
			throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage(I18n.translate("label.cannot_move_chapter_to_article"));
		}

		// Any link with a set target counts as a conflict; the conflicts are then returned and
		// nothing is moved.
		ChapterLinkIndex chapterIndex = new ChapterLinkIndex(chapter, targetBook);
		boolean hasConflict = false;
		for (ChapterLink link : chapterIndex.links.values()) {
			if (link.target != null) {
				hasConflict = true;
				break;
			}
		}
		if (hasConflict) {
			return new JsonObject("conflicts", chapterIndex.toJsonArray());
		} else {
			// Elements are copied from the source split key to the target split key only when the
			// two differ.
			if (sourceBook.getSplitKey() != targetBook.getSplitKey()) {
				ChapterElementMigrator migrator = new ChapterElementMigrator();
				migrator.copyElements(sourceBook.getSplitKey(), targetBook.getSplitKey(), chapter);
			}
			// Only a chapter target reorders the target book, putting the moved chapter right
			// after it; a book target leaves updateChapterOrder uncalled here.
			if (targetChapter != null) {
				List<Chapter> chapters = targetBook.getChapters();
				for (int i = 0; i < chapters.size(); i++) {
					Chapter a = chapters.get(i);
					if (a.getId().equals(targetChapter.getId())) {
						chapters.add(i + 1, chapter);
						break;
					}
				}
				targetBook.updateChapterOrder(chapters);
			}
			// Moving into a blog turns the chapter into a POST, and moving out of one turns it
			// into a CHAPTER; moves between books of the same kind keep the type.
			if (targetBook.isBlog() && !sourceBook.isBlog()) {
				chapter.setType(ChapterType.POST);
			} else if (sourceBook.isBlog() && !targetBook.isBlog()) {
				chapter.setType(ChapterType.CHAPTER);
			}
			String bookId = targetBook.getId();
			chapter.setAttribute("R_BOOK_ID", bookId);
			chapter.save();
			// Every task tied to this chapter gets its R_CHANNEL_ID set to the new book id.
			ModelQueries.forEach(Task.class, condition -> {
				condition.addEqual("R_CHAPTER_ID", chapter.getId());
			}, task -> {
				task.setAttribute("R_CHANNEL_ID", bookId);
				task.save();
			});

			BookUtils.publishBookUpdate(sourceBook);
			// An article source book is removed by background work after the move.
			if (sourceBook.isArticle()) {
				WorkManager.instance.submit(new RemoveBookWork(sourceBook, current));
			}
			logger.info(String.format("chapter(%s)_move_to_book(%s)_by_%s", chapter, targetBook, current));
		}

		return new JsonObject("id", targetBook.getId());
	}

}
