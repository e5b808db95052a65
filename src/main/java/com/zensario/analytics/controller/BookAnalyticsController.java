/*
 * Web endpoints that check a book's content for structural problems. validate hands the book to a
 * ValidateBookWork job through the shared WorkManager and returns its JSON result, while
 * validateTags walks every chapter directly and prints an HTML report of elements whose text is
 * not well formed.
 */
package com.zensario.analytics.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.HtmlStructureValidator;
import com.zensario.analytics.domain.ValidateBookWork;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

public class BookAnalyticsController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER})
    public JsonObject validate(final String bookId, final boolean validateSubParts) {
        final Book book;
        // An unknown id ends with a 404 before any work is queued.
        if ((book = BookUtils.findBookById(bookId)) == null) {
            throw ErrorType.ERROR_404.newException();
        }
        return WorkManager.instance.submit(new ValidateBookWork(book, validateSubParts));
    }


    /**
     * The book id is read from path segment 2 rather than a parameter; output is one heading and
     * list per chapter.
     */
    public void validateTags() {
        final Book book;
        if ((book = BookUtils.findBookById(pathSegment(2))) == null) {
            throw ErrorType.ERROR_404.newException();
        }
        final HtmlStructureValidator validator = new HtmlStructureValidator();
        for (Chapter chapter : book.getChapters()) {
            print("<h1>" + chapter.getId() + " / "
                    + chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD) + "</h1><ul>");
            for (ChapterElement element : chapter.getElements()) {
                if (element.isObject()) {
                    continue;
                }
                // Caption output is switched on before the text is read, so the text checked
                // reflects that setting.
                element.setConfig("omit_caption", "false");
                String content;
                // Images without any text have nothing to check and are skipped.
                if ((content = element.getAnyText()) == null && element.isImage()) {
                    continue;
                }
                if (!HtmlStructureValidator.isWellFormed(content)) {
                    print("<li>Illegal Structure " + element.getId());
                }
            }
            print("</ul>");
        }
    }
}
