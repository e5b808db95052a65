/*
 * Builds the crawler page straight from a BookHolder. If the chapter id resolves to a chapter,
 * ChapterPageBuilder makes the page. Otherwise it builds a book page with Open Graph tags, a
 * canonical URL, a header and links to every chapter of the holder, with no export filtering.
 */
package com.zensario.crawler;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.Publishing;
import com.zensario.html.layout.Page;

import org.apache.commons.lang3.StringUtils;

public final class BookPageFactory {

    private final BookHolder holder;
    private Chapter chapter;

    public BookPageFactory(BookHolder holder, String chapterId) {

        this.holder = holder;
        // A null chapter id leaves chapter null. If findChapter yields null for an unknown id,
        // build also falls back to the book page.
        if (chapterId != null) {
            this.chapter = holder.findChapter(chapterId);
        }
    }

    public final Page build() {

        if (chapter != null) {
            ChapterPageBuilder blog = new ChapterPageBuilder(holder, chapter);
            return blog.toPage();
        }
        
        Book book = holder.getBook();
        // This plain title is used for the page, Open Graph and the h1.
        final String title = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
        Page page = new Page(title, book.getLocale()).disableFallback();

        String url = BookUtils.getBookHolderUrl(holder);
        page.setOpenGraph(new OpenGraph(holder, url));
        page.setCanonicalUrl(url);
        page.customize(xml -> {

        // 标题区域  
        xml.openTag("header");
            // <h1>标题<h1>
            xml.openTag("h1").appendText(title).openTag("/h1");
            // <h2>简介<h2>
            String subtitle = book.formatTitle(TextMode.REMOVE_MD);
            if (StringUtils.isNotBlank(subtitle)) {
                xml.openTag("h2").appendText(subtitle).openTag("/h2");
            }
        xml.openTag("/header");

        // 内容区域.
        xml.openTag("main");
                
            // 所有章节列表 <li><a href="url">章节标题</a></li>
            xml.openTag("ul");
            final Publishing publishing = holder.getPublishing();
            // With a publishing link "guide", a chapter with context id "c1" links to "/guide/c1".
            // Without publishing, the link is "/r/viewer/book/" plus the source id, "/" and "c1".
            final String baseLink = publishing != null ? "/" + publishing.getLink() :
                    "/r/viewer/book/" + holder.getSourceId();
            holder.getChapters().forEach(chapter -> {
                xml.openTag("li")
                    .openTag("a", "href", baseLink + "/" + chapter.getContextId())
                    .appendText(chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
                    .openTag("/a")
                .openTag("/li");
            });
            xml.openTag("/ul");
        xml.openTag("/main");
        });

        return page;
    }
}
