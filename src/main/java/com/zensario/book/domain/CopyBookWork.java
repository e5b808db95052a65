/*
 * Copies a book in the background, as the given user, together with any further books listed in
 * its parameters. It first checks the book creation quota and the app-wide license capacity, and
 * fails the job if either is exceeded. Only then does it create the BookExport, queue the main
 * book and the others with their new titles, and run the export. Reported progress is read from
 * that export. Copies are logged once per book, or once for a copy from a publishing tag.
 */
package com.zensario.book.domain;

import com.zensario.AppType;
import com.zensario.ErrorException;
import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonObject;
import com.zensario.quota.LicenseQuota;
import com.zensario.work.Work;

import java.util.logging.Logger;

/**
 * Copies a book, and optionally further books, in the background.
 */
public class CopyBookWork extends Work {

    private static final Logger logger = Logger.getLogger(CopyBookWork.class.getName());

    private final User user;
    private final Book book;
    private final Publishing publishing;
    /**
     * Holds "title" for the main copy and an "others" array of objects with "id" and "title".
     */
    private final JsonObject params;
    // Set once the limit checks have passed; progress stays at 0 until then.
    private BookExport export;

    public CopyBookWork(final User user, final Book book, final Publishing publishing, final JsonObject params) {
        this.user = user;
        this.book = book;
        this.publishing = publishing;
        this.params = params;
    }

    @Override
    protected final void doWork() {
        // copyBook runs inside RequestContext.runAs, so the quota checks and the export act as the
        // requesting user.
        RequestContext.runAs(user, this::copyBook);
    }

    /**
     * A completed job reports 100 even without an export, and an unfinished job with no export
     * reports 0. Otherwise the export's progress is capped at 100, e.g. 130 becomes 100.
     */
    @Override
    public final JsonObject decorateJson(final JsonObject json) {
        // Full progress once completed, otherwise the export's progress.
        setProgress(!isCompleted() && export == null ? 0 : (isCompleted() ? 100 : Math.min(100, export.getProgress())));
        return json;
    }

    private void copyBook() {
        // Check the book creation limit.
        final BookQuota bookQuota = new BookQuota(this.book.getType());
        if (false == bookQuota.canCreate()) {
            fail(new ErrorException(ErrorType.DEMO_LICENSE_ERROR,
                    I18n.translateWithArgs("label.book_creation_limit", bookQuota.getBookLimit(), bookQuota.getVisualLimit())));
            return;
        }

        // Validate the potential capacity for creating books
        final LicenseQuota appQuota = LicenseQuota.forApp(AppType.BOOK);
        // There must be room for the main book plus each listed other, e.g. two others need
        // capacity for 3 books.
        if (!appQuota.hasCapacityFor(1 + this.params.getArray("others").size())) { // 1 for the main book
            fail(new ErrorException(ErrorType.INVALID_LICENSE, InvalidLicenseType.EXCEED_BOOK_LIMIT.getMsg()));
            return;
        }

        export = new BookExport();
        if (this.publishing != null) {
            // Copying from a tag: the book takes the publishing's id
            this.book.setId(this.publishing.getId());
            export.copyTagsToBook();
        }
        // main book
        export.addBook(this.book, this.params.getString("title"));

        // other books
        if (this.params.hasKey("others")) {
            this.params.forEachObject("others", (jsonObj) -> {
                final Book otherBook = BookUtils.findBookById(jsonObj.getString("id"));
                export.addBook(otherBook, jsonObj.getString("title"));
            });
        }

        // Called only after every book, main and others, has been queued on the export.
        export.exportBooks();

        if (this.publishing == null) {
            export.getBooks().forEach(copiedBook -> {
                logger.info("book(" + copiedBook + ")_copied_by_" + user);
            });
        } else {
            logger.info("book(" + this.book + ")_copied_from_tag_by_" + user);
        }
    }
}
