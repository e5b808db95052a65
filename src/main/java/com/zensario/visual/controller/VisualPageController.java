/*
 * Creates, updates, moves and removes a book's visual pages. Each operation runs in a transaction
 * behind the visual access handler, which requires the caller to own the book. Create and update
 * share applyFields for the title and background color and then save while stamping the book; move
 * and remove hand the book and index changes to VisualPageMover.
 */
package com.zensario.visual.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.visual.domain.VisualPage;

public class VisualPageController extends BaseController {

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonObject create(String bookId, JsonObject params) {
        VisualPage page = new VisualPage();
        applyFields(page, params);
        page.setAttribute("R_BOOK_ID", bookId);
        // A new page goes last: with three existing pages in the book, it gets R_SORT 4.
        int sort = VisualPage.findByBookId(bookId).size();
        page.setAttribute("R_SORT", sort + 1);
        page.saveAndStampBook();
        return page.toJson(JsonMode.SIMPLE);
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public void update(VisualPage page, JsonObject params) {
        applyFields(page, params);
        page.saveAndStampBook();
    }

    private static void applyFields(VisualPage page, JsonObject params) {
        // Both create and update go through this method, so every call overwrites both the title
        // and the background color from params.
        page.setTitle(params.getString("title"));
        page.setBackgroundColor(params.getString("backgroundColor"));
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonObject move(User user, VisualPage page, JsonObject params) {
        // Group pages are rejected as invalid parameters; only plain pages can move. The reply
        // gives the target book id and the page id, so the client can open the page in its new
        // book.
        if (page.isGroup()) {
            throw ErrorType.INVALID_PARAMETER.newException();
        }
        Book oldBook = page.getBook();
        Book newBook = VisualPageMover.findBookForMove(user, params.getString("targetId"));
        VisualPageMover.moveToBook(page, oldBook, newBook);
        JsonObject reply = new JsonObject();
        reply.putString("id", newBook.getId());
        reply.putString("pageId", page.getId());
        return reply;
    }

    @Transactional
    @AccessControl2(roles = Role.WRITER, handler = VisualAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public void remove(VisualPage page) {
        // The book is read before the page is deleted, then used to stamp the book's times and to
        // remove the page from its index.
        Book book = page.getBook();
        page.delete();
        ModelQueries.stampTimes(book);
        VisualPageMover.removeFromPageIndex(page, book);
    }

}
