/*
 * Scans a chapter element's content for file download links and records a BOOK_FILE access grant
 * between each linked file and the book that owns the chapter. grantAccess checks for the link
 * prefix, extractFileIds walks the content, and grantFileAccess resolves the book ID once, caching
 * it in bookId.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.book.BookUtils;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class DownloadLinkGranter {

    private final ChapterElement element;
    private String bookId;

    private final String downloadPrefix = "/r/file/download/";

    public DownloadLinkGranter(ChapterElement element) {
        this.element = element;
    }

    /**
     * Does nothing when the content contains no download prefix.
     */
    public final <M extends Model> void grantAccess() {
        final String content = this.element.getContent();

        if (Strings.CS.contains(content, downloadPrefix)) {
            extractFileIds(this.element.getContent());
        }
    }

    private void extractFileIds(String content) {
        int startPos = -1;
        // Each pass takes the 16 characters after the first remaining prefix, then cuts the
        // content past them; e.g. "x/r/file/download/ABCDEFGHIJKLMNOPy" yields ABCDEFGHIJKLMNOP
        // and leaves "y".
        while ((startPos = Strings.CS.indexOf(content, this.downloadPrefix)) != -1) {
            int fileIdStartPos = startPos + this.downloadPrefix.length();
            // File IDs are 16 characters long
            String fileId = StringUtils.substring(content, fileIdStartPos, fileIdStartPos + 16);
            this.grantFileAccess(fileId);
            content = StringUtils.substring(content, fileIdStartPos + 16);
        }
    }

    private void grantFileAccess(String fileId) {
        // Resolved only on the first file; later IDs reuse the cached value.
        if (this.bookId == null) {
            // Get book ID from chapter
            this.bookId = this.element.getChapter().getStringAttribute("R_BOOK_ID");

            // Check if the book exists
            Book book = BookUtils.findBookById(this.bookId);
            // If the attribute names a publishing instead of a book, its book ID is used; if
            // neither is found, the raw value stays.
            if (book == null) {
                Publishing publishing = PublishingLookup.findById(this.bookId);
                if (publishing != null) {
                    this.bookId = publishing.getBookId();
                }
            }
        }

        // If access not yet present, grant access at once
        if (!AccessControlHelper.hasAccessBetween(fileId, this.bookId, AccessControlType.BOOK_FILE)) {
            // Granting only when absent avoids duplicate grants.
            AccessControlHelper.grant(AccessControlType.BOOK_FILE, fileId, this.bookId);
        }
    }
}
