/*
 * Handles book removal for writers who own the book. load builds the confirmation page data,
 * including the book, whether its type supports XML export and any chapters found for it, each
 * listed with the title and id of its own parent book. remove, which is POST-only, queues a
 * RemoveBookWork for the current user through the WorkManager and returns the result of submit.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.RemoveBookWork;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

import java.util.List;

public class BookRemoveController extends BaseController {

    @AccessControl2(roles = {Role.WRITER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    public ViewResult load(Book book) {
        JsonObject data = new JsonObject();
        data.putValue("book", book.toJson(JsonMode.SIMPLE));
        data.putBoolean("isSupportXmlExport", book.getType().isSupportXmlExport());

        // Each entry records the chapter's own parent book from chapter.getBook(), not the book
        // passed in.
        List<Chapter> chapters = BookUtils.findChaptersOfBook(book);
        // The referencedChapters key is left out entirely when the list is empty.
        if(!chapters.isEmpty()) {
            data.putArray("referencedChapters", array -> chapters.forEach(chapter -> array.addObject(object -> {
                        object.putString("id", chapter.getId());
                                object.putString("chapter",
                                        chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

                        Book parent = chapter.getBook();
                        object.putString("bookId", parent.getId());
                        object.putString("document", parent.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                    })
            ));
        }
        return new ViewResult("BookRemove", data);
    }

    @AccessControl2(roles = {Role.WRITER}, method = HttpMethod.POST, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    @com.zensario.base.tool.sql.Transactional
    public JsonObject remove(Book book) {
        User currentUser = currentUser();
        // The removal runs as queued work; this call only returns the result of submit.
        return WorkManager.instance.submit(new RemoveBookWork(book, currentUser));
    }

}
