/*
 * Checks access to a book named in the request path. It finds the book and throws a 404 error when
 * none exists. It allows the request only if access of one of the given types is held on the book,
 * and then caches the book in the RequestContext.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.model.AccessControlHelper;

import javax.servlet.http.HttpServletRequest;

public class BookAccessHandler extends AccessHandler {

    @Override
    public final boolean check(HttpServletRequest req, AccessControlType... types) {
        // the book id is the fourth segment of the servlet path
        String[] array = req.getServletPath().split("/");
        // Splitting a path that starts with "/" yields an empty first element, so for
        // "/a/b/c/xyz/d" index 4 is "xyz". A path with fewer segments throws
        // ArrayIndexOutOfBoundsException.
        String bookId = array[4];

        Book book = BookUtils.findBookById(bookId);
        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }

        // Null or empty types deny the request without asking the helper, and the book is cached
        // only when access is allowed.
        if (types != null && types.length > 0 && AccessControlHelper.hasAccess(book, types)) {
            RequestContext.cacheModel(book);
            return true;
        }

        return false;
    }
}
