/*
 * Builds a book for a user from chosen pages of a site. After a licence quota check, it creates
 * and commits the book along with its title and toc special chapters. Then it turns each selected
 * non-image site link into one chapter by fetching its markdown, parsing it into chapter elements
 * and storing them. Each link runs in its own transaction, and its failures are logged and
 * swallowed, so chapters already made stay in place. The link rewriter and image resolver are
 * built once per job and shared by every link.
 */
package com.zensario.markdown.domain;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.SpecialChapterBuilder;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.executor.BatchWriter;
import com.zensario.quota.LicenseQuota;
import com.zensario.util.AppUtils;
import com.zensario.work.Work;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class CreateBookFromSiteWork extends Work {

    private static final Logger LOGGER = Logger.getLogger(CreateBookFromSiteWork.class.getName());

    private final User user;
    private final Site site;
    private final JsonObject params;
    /**
     * Both are built once from the site and reused for every link, so whatever state they keep
     * carries over from one link to the next.
     */
    private final LinkRewriter linkRewriter;
    private final ImageResolver resourceFetcher;
    /**
     * Chapter order counter. It is pre-incremented, so the first chapter created here gets R_SORT
     * 3 and the next gets 4, and a link skipped before numbering takes no number.
     */
    private int sortIndex = 2;

    public CreateBookFromSiteWork(User user, Site site, JsonObject params) {
        this.user    = user;
        this.site    = site;
        this.params  = params;
        linkRewriter = new LinkRewriter(site);
        resourceFetcher  = new ImageResolver(site);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void doWork() {
        // The whole job runs as the requesting user.
        RequestContext.runAs(user, () -> {
            LicenseQuota  quota = LicenseQuota.forApp(AppType.BOOK);
            // With no capacity left, the job ends with an error before any book row is created.
            if (!quota.hasCapacity()) {
                setAppError(ErrorType.EXCEED_BOOK_LIMIT);
                return;
            }

            final Book book = new Book();
            // The book and its two special chapters commit together before any page is fetched, so
            // bookId is published only after they exist.
            SqlTransaction.execute(() -> {

                book.setType(DocumentType.BOOK);
                String title = params.getString("title");
                // A missing or whitespace-only title falls back to the site name.
                book.setTitle(StringUtils.isNotBlank(title) ? title : site.getName());
                book.setAuthor(user.getName());
                book.setLocale(user.getLocale());
                book.save();

                AccessControlHelper.grant(AccessControlType.BOOK_OWNER, book);
                RequestContext.cacheModel(book);

                SpecialChapterBuilder builder = new SpecialChapterBuilder(book);
                builder.addSpecialChapter("title");
                builder.addSpecialChapter("toc");
            });
            putExtra("bookId", book.getId());

            // Selects only this site's links whose ids were passed in linkIds, leaving out image
            // resources.
            List<SiteLink> links = ModelQueries.findAll(SiteLink.class, (condition) -> {
                condition.addEqual("R_SITE_ID", site.getId());
                condition.addNotEqual("R_TYPE", SiteResourceType.IMG);
                condition.addInValues("R_ID", JsonConverter.toStringArray(params.getArray("linkIds")));
            });

            // The total counts every selected link. advance runs once per link whether the link
            // becomes a chapter, is skipped or throws, so progress ends exactly at the total.
            setTotal(links.size());
            for(SiteLink link : links) {

                try {
                    // Each link gets its own transaction, so an exception rolls back only this
                    // link's work and is logged below without stopping the loop.
                    SqlTransaction.execute(() -> {
                        String contentLines = null;
                        String markdownUrl = link.getMarkdownUrl();
                        HttpRequest request = new HttpRequest(markdownUrl);
                        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            LOGGER.warning(new StringBuilder("Failed to fetch markdown (HTTP ").append(request.getResponseCode()).append("): ").append(markdownUrl).toString());
                        }
                        else {
                            String contentType = request.getHeaderField("Content-Type");
                            if (!AppUtils.isPlainTextMime(contentType)) {
                                LOGGER.warning(new StringBuilder("Not markdown content type (").append(contentType).append("): ").append(markdownUrl).toString());
                            }
                            else {
                                StringBuilder content = request.readBody("UTF-8");
                                if (content == null) {
                                    contentLines = null;
                                }
                                else
                                    contentLines = StringUtils.isBlank(content.toString())? null : content.toString();
                            }
                        }
                        // A non-200 response, a non-plain-text content type, or a null or blank
                        // body all leave contentLines null, and the link is skipped without a
                        // chapter.
                        if (contentLines == null)
                            return;

                        MarkdownParser parser = new MarkdownParser();
                        // Splitting on an optional carriage return handles both CRLF and LF line
                        // endings.
                        List tokens = parser.parse(contentLines.split("\\r?\\n"));
                        if (tokens.isEmpty())
                            return;

                        final Chapter chapter = new Chapter();
                        chapter.setType(ChapterType.CHAPTER);
                        chapter.setAttribute("R_SORT", ++sortIndex);
                        chapter.setTitle(link.getUrl());
                        chapter.setAlias(AppUtils.toResourceName(link.getUrl(), site.getUrl()));
                        List textTokens = new TitleExtractor(chapter, tokens).finish();
                        // chapter.getId() is read only after the chapter is added to the book, and
                        // the link and every element below take that id.
                        book.addChapter(chapter);
                        RequestContext.cacheModel(chapter);

                        link.setChapterId(chapter.getId());

                        List<ChapterElement> elements = new ChapterElementProcessor().normalize(textTokens, chapter.getId());
                        resourceFetcher.processElements(elements, link.getUrl());
                        // Elements are written before the loop below, which rewrites links with
                        // the whole element list at hand.
                        if (!elements.isEmpty())
                            BatchWriter.save(elements,false);

                        // process links of elements that are neither images nor objects
                        for(ChapterElement element : elements) {
                            // Images and objects stay as saved, and only other elements get link
                            // rewriting and inline image processing.
                            if (element.isImage() || element.isObject())
                                continue;

                            linkRewriter.rewriteLinks(element, link.getUrl(), elements);
                            resourceFetcher.processImages(element, link.getUrl());
                        }

                        link.save();

                        // Runs only after the link has been saved with its chapter id.
                        linkRewriter.updatePendingElements(link, chapter.getId());
                    });
                }
                catch (Exception e) {
                    LOGGER.warning(new StringBuilder("Failed to create chapter from: ").append(link.getMarkdownUrl())
                            .append(" - ").append(e.getMessage()).toString());
                }

                advance();
            }
        });
    }
}
