/*
 * Serves the copy flow for writers: load builds the data for the copy page, and copy starts the
 * copy job. Both accept an id that may name a book directly or a publishing, and in the second
 * case they work on the publishing's book. Each method checks the user's access to the resolved
 * book before going on. load also checks the book quota and the app license, and it prefills a
 * copy title. copy hands the book, the publishing (or null) and the posted data to a CopyBookWork
 * submitted to the WorkManager.
 */
package com.zensario.book.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.domain.CopyBookWork;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.quota.LicenseQuota;
import com.zensario.util.AppUtils;
import com.zensario.work.WorkManager;

public class BookCopyController extends BaseController {

    @AccessControl2(roles = {Role.WRITER})
    public ViewResult load(User currentUser, String idOrAlias) {
        Book book = null;
        Publishing publishing = null;

        // The id is tried as a book first and only then as a publishing, so a book id wins if both
        // match; no match in either place ends in a 404.
        book = BookUtils.findBookById(idOrAlias);
        if(book == null) {
            publishing = PublishingLookup.findById(idOrAlias);
            if(publishing != null) {
               book = publishing.getBook();
            }
        }
        if(book == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if(!book.canAccess(currentUser)) {
            throw ErrorType.ERROR_401.newException();
        }
        // The book quota is checked before the app license; a demo-license failure returns the
        // "Error" view with both limits instead of throwing.
        BookQuota quota = new BookQuota(book.getType());
        if(!quota.canCreate()) {
            JsonObject data = new JsonObject();
            data.putEnum("error", ErrorType.DEMO_LICENSE_ERROR);
            data.putInt("book", quota.getBookLimit());
            data.putInt("visual", quota.getVisualLimit());
            return new ViewResult("Error", data);
        }
        if(!LicenseQuota.forApp(AppType.BOOK).hasCapacity()) {
            return new LicenseErrorPage(ErrorType.EXCEED_BOOK_LIMIT).getPageRunner();
        }
        JsonObject data = new JsonObject();
        // Reached through a publishing, the page carries the publishing id and byTag true, so a
        // later copy call resolves that same publishing.
        data.putString("id", publishing == null ? book.getId() : publishing.getId());
        data.putBoolean("byTag", publishing != null);
        // Example: book title "Guide" reached through publishing "v2" gives "Guide#v2" before
        // makeCopyName is applied.
        String title = publishing == null ? book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD) : String.format("%s#%s",
                book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), publishing.getName());
        title = AppUtils.makeCopyName(title, 2000);
        data.putString("title", title);
        data.putValue("book", book.toJson(JsonMode.SIMPLE));

        return new ViewResult("BookCopy", data);
    }

    @AccessControl2(roles = {Role.WRITER})
    public JsonObject getTitle(String bookId) {
        Book book = BookUtils.findBookById(pathSegment(2));
        if(!book.canAccess(currentUser())) {
            throw ErrorType.ERROR_401.newException();
        }
        // Uses the raw stored title, unlike load, which uses the plain formatted title with
        // markdown removed.
        String title = AppUtils.makeCopyName(book.getTitle(), 2000);
        return new JsonObject("title", title);
    }

    @AccessControl2(roles = {Role.WRITER})
    public JsonObject copy(User currentUser, String idOrAlias, JsonObject data) {
        Book book = null;
        Publishing publishing = null;

        book = BookUtils.findBookById(idOrAlias);
        if(book == null) {
            publishing = PublishingLookup.findById(idOrAlias);
            if(publishing != null) {
                book = publishing.getBook();
                // Only on the publishing path is the publishing's metadata filled into the book
                // before the work is built; load does not do this.
                publishing.fillBookMetadata(book);
            }
        }
        if(book == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if(!book.canAccess(currentUser)) {
            throw ErrorType.ERROR_401.newException();
        }
        // Returns whatever the WorkManager's submit returns for the queued CopyBookWork.
        return WorkManager.instance.submit(new CopyBookWork(currentUser, book, publishing, data));
    }

}
