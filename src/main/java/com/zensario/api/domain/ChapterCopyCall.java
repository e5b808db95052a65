package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.imports.BookImporter;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

/**
 * Copies a chapter with its elements into the same document, as the editor's chapter copy does.
 * The copy is titled "title" when given, else the source title made into a copy name.
 */
public class ChapterCopyCall extends ApiRequestHandler {

    @Override
    public void execute() {
        // The checks collect errors and the handler returns without throwing, so one response can
        // report several bad parameters.
        checkRequired("id", true);
        // 2000 matches the limit given to makeCopyName below and the title limit in
        // ChapterUpdateCall.
        checkParameter("title", false, 2000);
        if (hasErrors()) {
            return;
        }
        // Access is checked on the chapter's own document, so a caller cannot reach a chapter
        // through another document.
        Chapter chapter = Chapter.findById(getParameter("id"));
        if (chapter == null) {
            addError(ErrorType.CHAPTER_NOT_EXIST);
            return;
        }
        Book book = chapter.getBook();
        if (!api.isBookAvailable(book)) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }
        String title = getParameter("title");
        // The source is renamed in memory only (it is not saved), so the copy takes the new title.
        chapter.setTitle(title != null ? title : AppUtils.makeCopyName(chapter.getTitle(), 2000));
        Chapter copy = chapter.copyChapter(book, true, new BookImporter());

        JsonObject json = new JsonObject();
        json.putString("id", copy.getId());
        // Markup is stripped so the response holds plain text, not the stored formatted title.
        json.putString("title", copy.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
        putValue("chapter", json);
    }
}
