/*
 * Feeds the text comparison view: load passes the Monaco editor version to the TextComparator
 * view, and getChapterText returns one chapter rendered as markdown.
 */
package com.zensario.book.controller;

import com.zensario.AppVersion;
import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.ChapterMarkdownRenderer;

public class CompareTextController extends BaseController {

	@AccessControl2(roles = Role.WRITER)
	public ViewResult load() {
		JsonObject data = new JsonObject();
		data.putString("monacoEditorVersion", AppVersion.getMonacoEditorVersion());
		return new ViewResult("TextComparator", data);
	}

	@AccessControl2(roles = Role.WRITER)
	public JsonObject getChapterText(User current, Chapter chapter) {
		// The writer role alone is not enough: the chapter's book must also be accessible to the
		// user, or the call gives 401. Rendering uses the WEB_INCLUDE_HIDE export type.
		if (!chapter.getBook().canAccess(current)) {
			throw ErrorType.ERROR_401.newException();
		}
		BookHolder holder = new BookHolder(chapter.getBook(), ExportType.WEB_INCLUDE_HIDE);
		String markdown = ChapterMarkdownRenderer.renderChapterWith(holder, chapter);
		return new JsonObject("markdown", markdown);
	}

}
