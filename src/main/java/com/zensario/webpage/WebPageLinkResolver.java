/*
 * Resolves an id into a WebPageLink (title plus URL) by trying four lookups in a fixed order:
 * chapter, chapter element, web page, then library. The first kind whose lookup finds the id
 * decides the outcome, even when no link can be built from it. Chapter and element links need the
 * PageContext to supply a BookHolder for the chapter's R_BOOK_ID attribute. Page and library links
 * use their Publishing link or fall back to a fixed system path.
 */
package com.zensario.webpage;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.Publishing;
import com.zensario.book.page.WebPage;
import com.zensario.library.Library;
import com.zensario.model.Model;
import com.zensario.wp.convert.PageContext;

import org.apache.commons.lang3.StringUtils;

/**
 * A web page link resolver.
 */
public final class WebPageLinkResolver {

    public final WebPageLink resolve(PageContext context, String thatId) {
        String url;
        WebPageLink link;

        // Stays null unless a branch builds a link, so callers get null for unknown ids or
        // unresolved book paths.
        link = null;

        // Because the chapter lookup runs first, an id that matches a chapter never reaches the
        // element, page or library lookups, even if the chapter yields no URL.
        Chapter chapter = Chapter.findById(thatId);
        if (chapter != null) {
            BookHolder holder = context.getBookHolder(chapter.getStringAttribute("R_BOOK_ID"));
            // A missing holder or a null chapter path leaves url null and the whole result null.
            url = holder == null ? null : holder.getChapterPath(chapter);
            if (url != null) {
                link = new WebPageLink(chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), url);
            }

        } else {
            ChapterElement element = ChapterElementHelper.findElementCached(thatId);
            if (element != null) {
                Model elementChapter = element.getChapter();
                if (elementChapter != null) {
                    BookHolder holder = context.getBookHolder(elementChapter.getStringAttribute("R_BOOK_ID"));
                    // Element links point at the holder's file path rather than a chapter path,
                    // and the element itself is reached through the URL fragment.
                    url = holder == null ? null : holder.getFilePath();
                    if (url != null) {
                        String anchorId = element.getAlias();
                        // The fragment is the alias when it is non-blank, otherwise the element
                        // id. For example, path "/book/a.html" with alias "intro" gives
                        // "/book/a.html#intro", while a blank alias and id "e7" give
                        // "/book/a.html#e7".
                        link = new WebPageLink(TextMode.REMOVE_TAG.get(element.getContent()), url + "#" + (StringUtils.isBlank(anchorId) ? element.getId() : anchorId));
                    }
                }

            } else {
                WebPage page = WebPage.findPage(thatId);
                if (page != null) {
                    Publishing publishing = page.getPublishing();
                    if (publishing == null) { // The link is absent. Use system's link pattern.
                        link = new WebPageLink(page.getName(), "/r/web_page/load/" + page.getId());
                    } else {
                        // The published link gets a leading slash, so "about" becomes "/about".
                        link = new WebPageLink(page.getName(), "/" + publishing.getLink());
                    }
                } else {
                    Library library = Library.findById(thatId);
                    if (library != null) {
                        Publishing publishing = library.getPublishing();
                        if (publishing == null) { // use system's link logic
                            link = new WebPageLink(library.getName(), "/r/library_search/" + library.getId());
                        } else {
                            link = new WebPageLink(library.getName(), "/" + publishing.getLink());
                        }
                    }
                }
            }
        }

        return link;
    }
}
