/*
 * Turns each BOOK_FILE access record whose accessor is a publishing into a BOOK_FILE grant between
 * the file and that publishing's book, then deletes the original record. Records whose accessor is
 * not found as a publishing are kept unchanged.
 */
package com.zensario.bootstrap;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;

public final class BookFileAccessRule {
    public static void register() {
        ModelQueries.forEach(AccessControl.class,
                condition -> condition.addInValues("R_TYPE", new Enum[]{AccessControlType.BOOK_FILE}),
                control -> {
                    Publishing publishing = PublishingLookup.findById(control.getAccessor());
                    if (publishing == null) return;
                    String file = control.getSubject();
                    String book = publishing.getBookId();
                    // The hidden variant is checked too, so a file already linked to the book as
                    // hidden does not also get a visible link.
                    if (!AccessControlHelper.hasAccessBetween(file, book, AccessControlType.BOOK_FILE) &&
                            !AccessControlHelper.hasAccessBetween(file, book, AccessControlType.BOOK_FILE_HIDDEN)) {
                        AccessControlHelper.grant(AccessControlType.BOOK_FILE, file, book);
                    }
                    // The record is deleted even when no grant was added, because an existing link
                    // already covers the file.
                    control.delete();
                }
        );
    }
}
