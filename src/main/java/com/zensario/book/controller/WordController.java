/*
 * Starts a Word export for a book or a single chapter and serves the finished file for download.
 * The id is tried first as a book and then as a chapter, whose book is used for the permission
 * check. An editor's chosen Word theme is saved on the book first, and an optional tag id replaces
 * the id handed to the export job.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

public class WordController extends FileOutputController {

    public JsonObject build(User user, String id, JsonObject params) {
        Book book = BookUtils.findBookById(id);
        Chapter chapter = null;
        if (book == null) {
            chapter = Chapter.findById(id);
            if (chapter != null) {
                book = chapter.getBook();
            }
        }
        // A 401 error is raised when no book can be resolved or when the user can neither edit nor
        // access it.
        if (book == null || !(book.canEdit(user) || book.canAccess(user))) {
            throw ErrorType.ERROR_401.newException();
        }
        String theme = params.getString("wordTheme");
        // The theme is stored only for editors, and only when it differs from the saved one, which
        // avoids a save when nothing changed.
        if (theme != null && book.canEdit(user) && !theme.equals(book.getAttribute("R_WORD_THEME_ID"))) {
            book.setAttribute("R_WORD_THEME_ID", theme);
            book.save();
        }
        // Only the id given to the job changes; the book and chapter stay the ones resolved from
        // the original id.
        String tagId = params.getString("tagId");
        if (tagId != null) {
            id = tagId;
        }
        return WorkManager.instance.submit(new ExportWordWork(id, user, book, chapter));
    }

    /**
     * Anonymous requests are allowed, with access decided by ViewerAccessHandler; the file is
     * produced as a Word export.
     */
    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public void download() {
        exportFile(ExportType.WORD);
    }

}
