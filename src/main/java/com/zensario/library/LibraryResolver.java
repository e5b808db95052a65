/*
 * Finds the library that a book or web page belongs to by trying sources in order. It checks the
 * record's own library link first, then the _l request parameter. For pages only, it finally uses
 * the most recently updated library item that points at the page.
 */
package com.zensario.library;

import com.zensario.book.domain.Book;
import com.zensario.book.page.WebPage;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class LibraryResolver {

    private final HttpServletRequest request;

    public LibraryResolver(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * The book's own library wins. Otherwise the _l parameter, which may be null, is passed to
     * Library.findByBook along with the book.
     */
    public final Library findLibraryForBook(Book book) {
        Library library = book.getLibrary();
        if (library != null) {
            return library;
        }
        String libraryId = request.getParameter("_l");
        return Library.findByBook(book, libraryId);
    }

    public final Library findLibraryForPage(WebPage page) {
        Library mainLibrary = Library.findById(page.getStringAttribute("R_LIBRARY_ID"));
        if (mainLibrary != null) {
            return mainLibrary;
        }
        String requestParam = request.getParameter("_l");
        // A blank _l parameter is skipped, and an id that matches no library falls through to the
        // item lookup.
        if (StringUtils.isNotBlank(requestParam)) {
            Library library = Library.findById(requestParam);
            if (library != null) {
                return library;
            }
        }
        // The page id is matched against the items' R_BOOK_ID and the newest R_UPDATE_TIME wins.
        // Null is returned when no item refers to the page.
        LibraryItem firstItem = ModelQueries.findOne(LibraryItem.class, it -> it.addEqual("R_BOOK_ID", page.getId()), OrderBy.desc("R_UPDATE_TIME"));
        if (firstItem == null) return null;
        return firstItem.getLibrary();
    }
}
