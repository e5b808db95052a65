/*
 * Serves the public path of a video book: path segment 1 is the book id, segment 2 an optional
 * clip id, and segment 3 may be "stream" to send the clip's media file. The checks run in order:
 * unknown book gives 404, a clip from another book gives 404, a published book is redirected to
 * its publishing link (except API requests), and a user without access gets the login page. Only
 * after these checks does load stream the file or write a page. For example, a clip C7 of a book
 * published under link "demo" is redirected to "/demo/C7".
 */
package com.zensario.video.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ApiController;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.crawler.ClipPageBuilder;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.html.page.LoginPage;
import com.zensario.library.LibraryResolver;
import com.zensario.model.ModelQueries;
import com.zensario.video.domain.Clip;
import com.zensario.video.html.VideoPageBuilder;

import java.util.List;

@ApiController
public class VideoController extends BaseController {

    @AccessControl2(allowAnonymous = true)
    public void load() {
        Book book;
        if ((book = BookUtils.findBookById(pathSegment(1))) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        User user = currentUser();
        String clipId = pathSegment(2);
        // A missing or unknown clip id leaves clip null. The page is then built without a clip,
        // while a "stream" request for it gives 404.
        Clip clip = ModelQueries.findById(Clip.class, clipId);
        // a clip of another book is not served under this book's path
        if (clip != null && !book.getId().equals(clip.getStringAttribute("R_BOOK_ID"))) {
            throw ErrorType.ERROR_404.newException();
        }
        List<Publishing> list;
        // a published book is served under its publishing link
        if (!(request instanceof ApiRequest) && !(list = PublishingLookup.findByBook(book, false)).isEmpty()) {
            // Only the first publishing of the book decides the redirect target.
            Publishing publishing = list.get(0);
            redirect(
                clip == null ? "/" + publishing.getLink() : "/" + publishing.getLink() + "/" + clip.getId()
            );
            return;
        }
        // A Publishing model in the request context lets the request through without the book's
        // own access check.
        if (RequestContext.getModel(Publishing.class) == null && !book.canAccess(user)) {
            new LoginPage(request, response).handleRequest();
            return;
        }
        if ("stream".equals(pathSegment(3))) {
            if (clip != null && clip.hasMedia()) {
                streamFile(clip.getClipFile().getFile());
            } else {
                throw ErrorType.ERROR_404.newException();
            }
        } else {
            // Crawlers get the page from ClipPageBuilder, or 404 when the book disables crawler
            // access; other clients get the full video page.
            if (CrawlerDetector.isCrawler(request)) {
                if (book.isDisableAccessOfCrawler()) {
                    throw ErrorType.ERROR_404.newException();
                }
                WebUtils.writePage(response, new ClipPageBuilder(book, clip).toPage());
            } else {
                WebUtils.writePage(response, new VideoPageBuilder(book, clip, new LibraryResolver(request)).createPage());
            }
        }
    }
}
