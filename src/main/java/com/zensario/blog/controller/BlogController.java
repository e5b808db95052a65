/*
 * Serves everything under a blog's URL from one entry point. Path segment 1 names a book or
 * chapter, and segment 2 names a chapter, an element or an action. It first resolves the chapter,
 * either directly or through a cached chapter element, and then the book. Next it turns away
 * crawlers when the book disables them and sends non-blog books to the document viewer. Outside
 * API requests it redirects to the first publishing link. After the access gate, a resolved
 * chapter renders a post page. The words search, posts, post and categories return JSON, and
 * anything else renders the blog home page. Crawlers get BookPageBuilder output where people get a
 * BlogPage.
 */
package com.zensario.blog.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.web.WebUtils;
import com.zensario.blog.view.Blog;
import com.zensario.blog.view.BlogPost;
import com.zensario.blog.view2.BlogPage;
import com.zensario.blog.view2.BlogSearchResult;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ElementHtmlExporter;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.html.FootnotePanel;
import com.zensario.crawler.BookPageBuilder;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.html.page.LoginPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.LibraryResolver;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Category;
import com.zensario.theme.numbering.NumberingContext;

import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

@ApiController
public class BlogController extends BaseController {

    @SneakyThrows
    @AccessControl2(allowAnonymous = true)
    public void load() {
        // the second segment names a chapter, an element or an action; without it the first is used
        String subId = pathSegment(2);
        if (StringUtils.isBlank(subId))
            subId = pathSegment(1);
        // A chapter is looked up by id first. Failing that, a chapter element with that id
        // supplies its chapter.
        Chapter chapter = Chapter.findById(subId);
        if (chapter == null) {
            final ChapterElement element = ChapterElementHelper.findElementCached(subId);
            if (element != null)
                chapter = element.getChapter();
        }
        // When no chapter matched, segment 1 is taken as the book id. A missing book answers 404.
        final Book book = chapter != null ? chapter.getBook() : BookUtils.findBookById(pathSegment(1));
        if (book == null)
            throw ErrorType.ERROR_404.newException();

        if (CrawlerDetector.isCrawler(request) && book.getConfigBoolean("disable_access_of_crawler", false))
            throw ErrorType.ERROR_404.newException();

        if (!book.isBlog()) {
            // Non-blog books go to the document viewer with the same sub id, which is segment 1
            // when segment 2 was blank.
            redirect("/r/document/view/" + subId);
            return;
        }

        // Only requests that are not ApiRequest are redirected to the published address, using the
        // first publishing found. For link myblog and chapter c1 the target is /myblog/c1.
        if (!(request instanceof ApiRequest)) {
            final List<Publishing> publishings = PublishingLookup.findAllByBook(book);
            if (!publishings.isEmpty()) {
                final Publishing p = publishings.get(0);
                if (chapter == null)
                    redirect("/" + p.getLink());
                else
                    redirect("/" + p.getLink() + "/" + chapter.getId());
                return;
            }
        }

        // When a Publishing model is present in the request context, book.canAccess is not
        // checked. Otherwise a user without access is shown the login page instead of the blog.
        final Publishing publishing = RequestContext.getModel(Publishing.class);
        final User user = this.currentUser();
        if (publishing == null && !book.canAccess(user)) {
            new LoginPage(request, response).handleRequest();
            return;
        }
        // The book is cached in the request context before any rendering below.
        RequestContext.cacheModel(book);

        if (chapter != null) {
            // Anonymous visitors coming through a publishing may only open chapters of type POST.
            // Other types answer 404.
            if (publishing != null && user == null && chapter.getType() != ChapterType.POST)
                throw ErrorType.ERROR_404.newException();
            if (CrawlerDetector.isCrawler(request)) {
                WebUtils.writePage(response, new BookPageBuilder(book, chapter).build());
            } else {
                WebUtils.writePage(response, new BlogPage(book, chapter, new LibraryResolver(request)).build());
            }
            // Visits are recorded only for chapter pages, not for the JSON actions or the home
            // page.
            new VisitRecorder().recordBook(book, chapter, request, response);
            return;
        }

        // The action words are tested after the chapter lookup, so a chapter whose id is search
        // would be rendered as a page instead.
        if ("search".equals(subId)) {
            this.writeJson(new BlogSearchResult(book, stringParameter("q")).build());
            return;
        }

        if ("posts".equals(subId)) {
            final Blog blog = new Blog(book);
            // Segment 3 gives the page when it is numeric, otherwise page 1. Segment 4 is an
            // optional category, and pages hold 20 posts, so /b/posts/3/c lists page 3 of category
            // c.
            final int page = StringUtils.isNumeric(pathSegment(3)) ? Integer.parseInt(pathSegment(3)) : 1;
            final String categoryId = pathSegment(4);
            writeJson(JsonConverter.toJsonArrayWithMode(blog.listChaptersInCategory(page, 20, categoryId), JsonMode.VIEW));
            return;
        }

        if ("post".equals(subId)) {
            final Chapter post = Chapter.findById(pathSegment(3));
            // The post must belong to this book through R_BOOK_ID, which keeps a post id from
            // another book from being served here.
            if (post == null || !book.getId().equals(post.getStringAttribute("R_BOOK_ID")))
                throw ErrorType.ERROR_404.newException();
            if (publishing != null && user == null && post.getType() != ChapterType.POST)
                throw ErrorType.ERROR_404.newException();
            final BlogPost blogPost = new BlogPost(new Blog(book), post);

            // The numbering context gets the book and post before the export runs and is closed
            // when the block ends.
            try (final NumberingContext context = NumberingContext.currentContext()) {
                context.setBook(book);
                context.setChapter(post);

                final JsonObject payload = blogPost.toJson(JsonMode.VIEW);
                payload.putEnum("type", post.getType());
                payload.putValue("elements", new ElementHtmlExporter().exportDocument(blogPost));

                // An instance is created before the static FootnotePanel.toJson call. The
                // footnotes key appears only when the result is non-null and non-empty.
                new FootnotePanel();
                final JsonArray footnotes = FootnotePanel.toJson();
                if (footnotes != null && !footnotes.isEmpty())
                    payload.putValue("footnotes", footnotes);

                // The owner flag tells the client whether the caller has BOOK_OWNER access to this
                // book.
                final boolean owner = AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER);
                payload.putBoolean("owner", owner);

                writeJson(payload);
            }

            return;
        }

        if ("categories".equals(subId)) {
            final Blog blog = new Blog(book);
            // The categories are matched on R_SUBJECT equal to the blog's book id and serialized
            // in FULL mode, unlike the SIMPLE mode used in BlogCategoryController.
            final List<Category> categories = ModelQueries.findAll(Category.class, Condition.ofPairs("R_SUBJECT", blog.getBookId()));
            writeJsonArray(array -> {
                for (final Category category : categories) {
                    array.addValue(category.toJson(JsonMode.FULL));
                }
            });
            return;
        }

        // No action word matched, so this renders the blog home page without a chapter.
        if (CrawlerDetector.isCrawler(request)) {
            WebUtils.writePage(response, new BookPageBuilder(book).build());
            return;
        }
        WebUtils.writePage(response, new BlogPage(book, new LibraryResolver(request)).build());
    }
}
