/*
 * Wraps a servlet request so that getServletPath reports an internal path chosen by the
 * publishing's type, which sends a public document link to the handler for that kind of content.
 * The publishing is fixed at construction and read on every call, while getRawServletPath still
 * gives the path the container saw. Most types map to a path built from the book id. The viewer
 * types use the publishing id instead, and any type not listed keeps the original path.
 */
package com.zensario.book.domain;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import static com.zensario.book.domain.PublishingType.ALWAYS_PRESENT;
import static com.zensario.book.domain.PublishingType.BLOG;
import static com.zensario.book.domain.PublishingType.LIBRARY;
import static com.zensario.book.domain.PublishingType.MANDALART;
import static com.zensario.book.domain.PublishingType.STATIC;
import static com.zensario.book.domain.PublishingType.SUPPORT;
import static com.zensario.book.domain.PublishingType.TIME_TAG;
import static com.zensario.book.domain.PublishingType.VIDEO;
import static com.zensario.book.domain.PublishingType.WEB_PAGE;

public final class ApiRequest extends HttpServletRequestWrapper {

    private final Publishing publishing;

    public ApiRequest(HttpServletRequest request, Publishing publishing) {
        super(request);
        this.publishing = publishing;
    }

    /**
     * Skips the rewrite below, for callers that need the path as the client sent it.
     */
    public final String getRawServletPath() {
        return super.getServletPath();
    }

    @Override
    public final String getServletPath() {
        String servletPath = super.getServletPath();

        PublishingType type = publishing.getType();
        if (type == WEB_PAGE) {

            // The incoming path is ignored entirely: every request under this publishing maps to
            // the page loader for its book.
            return "/r/web_page/load/" + publishing.getBookId();

        } else if (type == SUPPORT) {

            String link = "/" + publishing.getLink();
            // The link is treated as a regular expression by replaceFirst; with link 'docs',
            // '/docs/view/12' becomes '/view/12', which splits into ['', 'view', '12'].
            servletPath = servletPath.replaceFirst(link, "");
            String[] tokens = servletPath.split("/");
            // Two tokens or fewer means nothing follows the first segment, as with '/docs' or
            // '/docs/abc', so the forum's most recent list is shown.
            if (tokens.length <= 2) {
                return "/r/forum/most_recent/" + publishing.getBookId();
            } else {
                // Segments from index 2 on are kept and the first segment is dropped, so
                // '/docs/view/12' ends as '/r/forum/view/12'.
                StringBuilder sb = new StringBuilder();
                if ("view".equals(tokens[1])) {
                    for (int i = 2; i < tokens.length; i++) {
                        sb.append("/").append(tokens[i]);
                    }
                } else {
                    for (int i = 2; i < tokens.length; i++) {
                        sb.append("/").append(tokens[i]);
                    }
                }

                return "/r/forum/view" + sb;
            }

        } else if (type == STATIC) {

            // Splitting '/site/css/a.css' gives ['', 'site', 'css', 'a.css']; starting at index 2
            // drops the first segment whatever the link is, giving
            // '/r/static/load/<bookId>/css/a.css'.
            String[] tokens = servletPath.split("/");
            StringBuilder sb = new StringBuilder();
            for (int i = 2; i < tokens.length; i++) {
                sb.append("/").append(tokens[i]);
            }
            String path = sb.insert(0, "/r/static/load/" + publishing.getBookId()).toString();
            // split discards trailing empty strings, so a trailing slash has to be put back
            // explicitly to keep directory-style requests intact.
            if (servletPath.endsWith("/")) {
                return path + "/";
            } else {
                return path;
            }

        } else if (type == BLOG) {
            String link = publishing.getLink();
            // An exact match maps to the blog root; otherwise the link text, without its slash, is
            // replaced in place, so '/news/post/5' with link 'news' becomes
            // '/r/blog/<bookId>/post/5'.
            if (servletPath.equals("/" + link)) {
                return "/r/blog/" + publishing.getBookId();
            } else {
                return servletPath.replaceFirst(link, "r/blog/" + publishing.getBookId());
            }
        } else if (type == VIDEO) {

            String link = publishing.getLink();
            // Same exact-match or in-place replacement scheme as the blog branch, aimed at the
            // video handler.
            if (servletPath.equals("/" + link)) {
                return "/r/video/" + publishing.getBookId();
            } else {
                return servletPath.replaceFirst(link, "r/video/" + publishing.getBookId());
            }

        } else if (type == LIBRARY) {

            return "/r/library_search/" + publishing.getBookId();

        } else if (type == MANDALART) {

            String link = publishing.getLink();
            // Same scheme again, aimed at the mandalart viewer.
            if (servletPath.equals("/" + link)) {
                return "/r/mandalart/view/" + publishing.getBookId();
            } else {
                return servletPath.replaceFirst(link, "r/mandalart/view/" + publishing.getBookId());
            }

        } else if (type == ALWAYS_PRESENT || type == TIME_TAG) {

            String link = publishing.getLink();
            if (servletPath.equals("/" + link)) {
                // These two types use the publishing id rather than the book id, so each
                // publishing of one book gets its own viewer path.
                return "/r/viewer/main/" + publishing.getId();
            } else {
                return servletPath.replaceFirst(link, "r/viewer/main/" + publishing.getId());
            }

        } else {

            return servletPath;

        }
    }

}
