/*
 * Grants access to a visual request only when there is a logged-in user and the fifth servlet path
 * element resolves to a book. That element is tried first as a visual page id and then as a book
 * id. The access helper then checks the resolved book against the requested types, and any missing
 * piece yields false.
 */
package com.zensario.visual.controller;

import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.model.AccessControlHelper;
import com.zensario.visual.domain.VisualPage;

import javax.servlet.http.HttpServletRequest;

public class VisualAccessHandler extends AccessHandler {

    @Override
    public final boolean check(HttpServletRequest request, AccessControlType... types) {
        User user = RequestContext.getUser();
        if (user == null) {
            return false;
        }

        // Splitting /a/b/c/ID gives five elements, starting with an empty one, so parts[4] is ID;
        // shorter paths are refused before indexing.
        String[] parts = request.getServletPath().split("/");
        if (parts.length < 5) {
            return false;
        }

        // the path segment may name either a visual page or a book
        Book book;
        VisualPage visualPage = VisualPage.findById(parts[4]);
        if (visualPage == null) {
            book = BookUtils.findBookById(parts[4]);
        } else {
            book = visualPage.getBook();
        }
        if (book == null) {
            return false;
        }

        return AccessControlHelper.hasAccess(book, types);
    }

}
