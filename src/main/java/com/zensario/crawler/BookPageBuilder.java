/*
 * Builds the crawler-facing HTML page for a book through its Blog view, or hands off to
 * ChapterPageBuilder when a chapter is given. The book page points its Open Graph tag and
 * canonical URL at the holder URL. It shows a header with the title and, when present, the blog
 * HTML. It then lists links to the chapters the holder's export type allows.
 */
package com.zensario.crawler;

import com.zensario.base.tool.text.TextMode;
import com.zensario.blog.view.Blog;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.html.layout.Page;

import org.apache.commons.lang3.StringUtils;

public final class BookPageBuilder {

    private final Blog blog;
    private final BookHolder holder;
    private final Chapter chapter;

    public BookPageBuilder(Book book) {
        // A null chapter selects the book overview page in build.
        this(book, null);
    }

    public BookPageBuilder(Book book, Chapter chapter) {
        this.blog = new Blog(book);
        // The holder is taken from the Blog, so chapter paths and export rules both follow that
        // holder.
        this.holder = blog.getHolder();
        this.chapter = chapter;
    }

    public final Page build() {

        if (chapter == null) {
            // The plain, markdown-stripped title is used for the page title and Open Graph. The h1
            // below renders markdown as HTML instead.
            final String title = blog.getTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
            Page page = new Page(title, blog.getLocale()).disableFallback();

            String url = BookUtils.getBookHolderUrl(holder);
            page.setOpenGraph(new OpenGraph(url, title, blog.getLocale()));
            page.setCanonicalUrl(url);
 
            page.customize(xml -> {

            // 标题区域  
            xml.openTag("header");
                // <h1>标题<h1>
                xml.openTag("h1").appendText(blog.getTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD)).openTag("/h1");
                // <h2>简介<h2>
                String html = blog.getHtml();
                // A blank blog HTML adds no h2, so the header then holds only the title.
                if (StringUtils.isNotBlank(html)) {
                    xml.openTag("h2").appendText(html).openTag("/h2");
                }
            xml.openTag("/header");

            // 内容区域.
            xml.openTag("main");    
                    
                // 所有章节列表 <li><a href="url">章节标题</a>
                xml.openTag("ul");
                blog.getChapters().forEach(c -> {
                    // Only chapters the holder's export type shows are listed, so hidden posts stay
                    // out for readers who may not see them.
                    if (c.getChapter().isExportable(holder.getExportType())) {
                        // The link target comes from the holder's chapter path rather than a URL
                        // built here.
                        xml.openTag("li")
                           .openTag("a", "href", holder.getChapterPath(c.getChapter()))
                           .appendText(c.getTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
                           .openTag("/a");
                    }
                });
                xml.openTag("/ul");
            xml.openTag("/main");            
            });
 
            return page;
        } else {
            // The chapter page reuses the blog's holder, so its URLs agree with the chapter links
            // on the book page.
            ChapterPageBuilder blog = new ChapterPageBuilder(this.blog.getHolder(), chapter);
            return blog.toPage();
        }
    }
}
