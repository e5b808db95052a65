/*
 * Takes a document out of publication. Once the id names a book open to this API, every publishing
 * record of that book is either hidden or deleted.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;

import java.util.List;

public class DocUnpublishCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("id", true);
        Book book = null;
        if (!hasErrors()) {
            book = BookUtils.findBookById(getParameter("id"));
            if (book == null) {
                addError(ErrorType.DOC_NOT_EXIST);
            }
            else if (!this.api.isBookAvailable(book)) {
                addError(ErrorType.API_HAS_NOT_DOC);
            }
        }
        // Covers errors from both the id check and the lookup, so book is non-null past this
        // point.
        if (hasErrors()) {
            return;
        }
        List<Publishing> publishings = PublishingLookup.findAllByBook(book);
        publishings.forEach(currentObject -> {
            Publishing publishing = (Publishing) currentObject;
            // Time-tagged public records are kept but lose their link and visibility,
            // always-present records are deleted, and any other record is left untouched. Each
            // change is followed by a cache eviction so lookups stop returning the old record.
            if (publishing.isTimeTag() && publishing.isPublicAccessible()) {
                publishing.setLink(null);
                publishing.setPublicAccessible(false);
                publishing.save();
                PublishingLookup.evictCache(publishing);
            }
            else if (publishing.isAlwaysPresent()) {
                publishing.delete();
                PublishingLookup.evictCache(publishing);
            }
        });
    }
}
