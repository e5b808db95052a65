/*
 * Returns JSON navigation trees for books, taken from the shared NavigatorCache. get serves the
 * book's owner and returns the whole tree. find accepts the id of a book, chapter or chapter
 * element and returns the matching part of that book's tree.
 */
package com.zensario.book.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.json.JsonObject;

public class NavigatorController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
        accessTypes = AccessControlType.BOOK_OWNER)
    public JsonObject get(String bookOid) {
        // The book is read from the request context, not looked up from the bookOid argument.
        Book book = RequestContext.getModel(Book.class);

        NavigationIndex index = NavigatorCache.INSTANCE.navigatorForHolder(new BookHolder(book));

        return index.getRoot();
    }

    /**
     * The id is tried as a book, then as a chapter, then as a chapter element. A book match
     * returns the whole tree, and the other two return the node for that id. The result is null
     * when nothing matches or no owning book is found.
     */
    public JsonObject find(String documentId) {
        Book book = BookUtils.findBookById(documentId);
        if (book != null) {
            // The book is cached in the request context before its navigator is fetched, for later
            // calls in the same request.
            RequestContext.cacheModel(book);

            NavigationIndex index = NavigatorCache.INSTANCE.navigatorFor(book);

            return index.getRoot();
        }

        // Element lookup runs only when no chapter has this id, so a chapter without a book
        // returns null without trying elements.
        Chapter chapter = Chapter.findById(documentId);
        if (chapter != null) {
            book = chapter.getBook();
            if (book != null) {
                RequestContext.cacheModel(book);

                NavigationIndex index = NavigatorCache.INSTANCE.navigatorFor(book);

                return index.getChapterNode(documentId);
            }
        } else {
            ChapterElement element = ChapterElementHelper.findElementCached(documentId);
            if (element != null) {
                book = ChapterElementHelper.bookOf(element);
                if (book != null) {
                    RequestContext.cacheModel(book);

                    NavigationIndex index = NavigatorCache.INSTANCE.navigatorFor(book);

                    // The element's own id is passed to getChapterNode, as it is for a chapter.
                    return index.getChapterNode(documentId);
                }
            }
        }

        return null;
    }
}
