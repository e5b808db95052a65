/*
 * Serves the HTML fragment for a book, chapter or chapter element to any visitor, anonymous ones
 * included, and writes it straight to the response. The request is resolved through
 * ContentLocator, which supplies book, publishing, chapter and element. If no book is found, a
 * preview request may be redirected to a library, web page or channel view instead. Otherwise id
 * is retried as a chapter id under a bookId parameter. Access is then checked through a BookHolder
 * for web export. In publishing mode the chapter and element are swapped for their published
 * copies before FragmentPageBuilder renders the page and a visit is recorded.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.domain.User;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.page.WebPage;
import com.zensario.book.viewer.ContentLocator;
import com.zensario.book.viewer.FragmentPageBuilder;
import com.zensario.html.layout.Page;
import com.zensario.library.Library;
import com.zensario.task.domain.Channel;

import org.apache.commons.lang3.StringUtils;

@ParamName(name = "/a")
@ApiController
public class FragmentController extends BaseController {

    /**
     * id is required and may name a book or, when no book matches, a chapter; chapterId is
     * optional and, when given, must resolve to a chapter or the request ends in 404.
     */
    @AccessControl2(allowAnonymous = true)
    public void load(String id, String chapterId) {
        Book book;
        Chapter chapter;
        Publishing publishing;

        if (StringUtils.isBlank(id)) {
            throw ErrorType.ERROR_400.newException();
        }

        var contentLocator = new ContentLocator(id, chapterId);
        book = contentLocator.book;

        // A null book means id is not a book id. The redirects below are tried only for preview
        // requests, in order library, web page, channel, and the first match wins.
        if (book == null) {
            if (boolParameter("preview")) {
                var library = Library.findById(id);

                if (library != null) {
                    redirect("/r/library_search/" + id);
                    return;
                }

                var webPage = WebPage.findById(id);

                if (webPage != null) {
                    redirect("/r/web_page/load/" + id);
                    return;
                }

                var channel = Channel.findById(id);
                if (channel != null) {
                    // Internal channels open in the app's hash-routed view; other channels open as
                    // a forum listing.
                    if (channel.isInternal()) {
                        redirect("/!#/r/channel/view/" + id);
                    } else {
                        redirect("/r/forum/most_recent/" + id);
                    }

                    return;
                }
            }

            // Fallback: id is read as a chapter id and the book comes from the bookId request
            // parameter. Without that parameter the lookup cannot be retried, so the result is
            // 404.
            String bookId = request.getParameter("bookId");
            if (!StringUtils.isNotBlank(bookId)) {
                throw ErrorType.ERROR_404.newException();
            }

            contentLocator = new ContentLocator(bookId, id);
            book = contentLocator.book;
            if (book == null) {
                throw ErrorType.ERROR_404.newException();
            }
        }
        publishing = contentLocator.publishing;
        chapter = contentLocator.chapter;

        // The holder decides accessibility and publishing mode for web export, using the
        // publishing found by the locator, which may be null.
        var bookHolder = new BookHolder(book, publishing, ExportType.WEB);
        if (!bookHolder.isAccessible()) {
            // Only a request made without a publishing is redirected. For example, with publishing
            // link "p1" and no chapterId, the client goes to "/r/a/p1/<id>", keeping preview=true
            // if it was set. In every other case the result is 401.
            if (publishing == null) {
                publishing = PublishingLookup.findPrimaryByBookId(book.getId());
                if (publishing != null) {
                    String linkId = StringUtils.isBlank(chapterId) ? id : chapterId;

                    String link = "/r/a/" + publishing.getLink() + "/" + linkId;
                    if (boolParameter("preview")) {
                        link += "?preview=true";
                    }
                    redirect(link);
                    return;
                }
            }

            throw ErrorType.ERROR_401.newException();
        }

        // In publishing mode, content is served from the published copies, so the chapter and
        // element are looked up again in the holder. Items that carry an ORIGINAL_ID are already
        // copies, and requesting them directly is rejected.
        if (bookHolder.isPublishingMode()) {
            if (chapter != null) {
                if (StringUtils.isNotBlank(chapter.getConfigString("ORIGINAL_ID", null))) {
                    throw new IllegalArgumentException();
                }
                chapter = bookHolder.findChapter(chapter.getId());
                // The locator is updated as well because FragmentPageBuilder reads the chapter and
                // element from it, not from the local variables.
                contentLocator.chapter = chapter;
            }

            var element = contentLocator.element;
            if (element != null) {
                ChapterElement chapterElement = element;
                if (bookHolder.isPublishingMode()) {
                    if (StringUtils.isNotBlank(chapterElement.getConfigString("ORIGINAL_ID", null))) {
                        throw new IllegalArgumentException();
                    }

                    Chapter elementChapter = chapter;
                    // Only a chapter without ORIGINAL_ID is looked up again in the holder to reach
                    // its published copy.
                    if (StringUtils.isBlank(elementChapter.getConfigString("ORIGINAL_ID", null))) {
                        elementChapter = bookHolder.findChapter(elementChapter.getId());
                    }

                    // match the element by its own id or by the id it was copied from
                    var originalId = element.getId();
                    // If no element in the published chapter matches, the locator ends up with a
                    // null element.
                    chapterElement = null;
                    for (var e : bookHolder.getChapterElements(elementChapter)) {
                        if (originalId.equals(e.getConfigString("ORIGINAL_ID", null))
                            || originalId.equals(e.getId())) {
                            chapterElement = e;
                            break;
                        }
                    }
                }

                contentLocator.element = chapterElement;
            }
        }

        // Chapters not marked for web export are shown only to the book's owner; anonymous
        // visitors and other users get 401.
        if (chapter != null && !chapter.isWebExportable()) {
            User user = currentUser();
            if (user == null || !book.isOwner(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // An explicit chapterId that did not resolve, or whose published copy was not found, ends
        // in 404 rather than showing the whole book.
        if (StringUtils.isNotBlank(chapterId) && chapter == null) {
            throw ErrorType.ERROR_404.newException();
        }

        Page page = new FragmentPageBuilder().build(
            contentLocator,
            bookHolder,
            boolParameter("preview"),
            boolParameter("editor"),
            boolParameter("breadcrumb")
        );
        WebUtils.writePage(response, page);

        // Visits are recorded only for chapter views, and only after the page has been written.
        if (chapter != null) {
            new VisitRecorder().recordBook(book, chapter, request, response);
        }
    }
}
