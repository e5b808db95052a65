/*
 * Renames a document: it validates the id and a required title of at most 2000 characters, then
 * writes the title and, if sent, the subtitle to the book and saves it.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;

public class DocUpdateCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("id", true);
        checkParameter("title", true, 2000);
        checkParameter("subtitle", false, 2000);
        if (!hasErrors()) {
            Book book = BookUtils.findBookById(getParameter("id"));
            if (book == null) {
                addError(ErrorType.DOC_NOT_EXIST);
                return;
            }
            if (!this.api.isBookAvailable(book)) {
                addError(ErrorType.API_HAS_NOT_DOC);
                return;
            }
            book.setTitle(getParameter("title"));
            // Omitting subtitle keeps the stored one, while title is always overwritten.
            if (hasParameter("subtitle")) {
                book.setSubtitle(getParameter("subtitle"));
            }
            book.save();
        }
    }
}
