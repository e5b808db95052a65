/*
 * Builds the HTML page for a blog's home page or for one post. A Page titled after the blog gets
 * the blog styles and scripts, the module setup for book and library, and inline CSS generated
 * from the subject. It then ends with a script that starts the client-side BlogController with an
 * option object. The constructor resolves the library once, and chapter stays null for the home
 * page.
 */
package com.zensario.blog.view2;

import com.zensario.ModuleType;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.LogoHelper;
import com.zensario.blog.view.Blog;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookSummary;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ExportType;
import com.zensario.css.tailwindcss.CssGenerator;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryResolver;
import com.zensario.webpage.WebPageRenderer;

import org.apache.commons.lang3.StringUtils;

public final class BlogPage {

    private final Blog service;
    private final Chapter chapter;
    /**
     * The library may be absent, and build adds libraryId and libraryName only when it is present.
     */
    private final Library library;


    public BlogPage(final Book book, final LibraryResolver resolver) {
        this(book, null, resolver);
    }


    public BlogPage(final Book book, final Chapter chapter, final LibraryResolver resolver) {
        this.service = new Blog(book);
        this.chapter = chapter;
        this.library = resolver.findLibraryForBook(book);
    }


    public final Page build() {
        // The title is rendered as plain text with markdown removed, and analytics are enabled on
        // the page.
        final Page page = new Page(service.getTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD), service.getLocale()).enableAnalytics();
        page.addWebStyles(Web.WEB, Web.LIBRARYSEARCH, Web.CONTENT, Web.DOC, Web.BLOG);
        page.applyModuleForBookAndLibrary(ModuleType.BLOG, service.getHolder().getBook(), library, ExportType.WEB);

        page.addWebScripts(Web.WEB, Web.WP, Web.LIBRARYSEARCH, Web.CONTENT, Web.DOC, Web.BLOG);

        final JsonObject option = ModuleType.BLOG.createOption(new BookSummary(service.getHolder()).toJson());
        // The editable flag is true when the user can either edit or only view the blog.
        option.putBoolean("editable", service.isCanEdit() || service.isCanView());
        // The chapterId key is present only for a post page, which tells the client which post to
        // open.
        if (chapter != null)
            option.putString("chapterId", chapter.getId());
        if (library != null) {
            option.putString("libraryId", library.getId());
            option.putString("libraryName", library.getName());
        }
        option.putString("themeColor", service.getThemeColor().getKey());
        final String themeImage = service.getThemeImage();
        if (StringUtils.isNotBlank(themeImage))
            option.putString("themeImage", themeImage);
        option.putString("icon", service.getIcon());

        final String subject = service.getSubject();
        option.putString("subject", subject);
        // CSS is generated from the subject string and inlined into the page.
        final String css = CssGenerator.generateCssForHtml(subject);
        page.addInlineStyle(css);

        LogoHelper.writeBookLogo(ExportType.WEB, service.getHolder().getBook(), library, option);
        LabelManager.putLabelsForId(option, service.getBookId(), true);
        // The footer page id is read from the book's R_FOOTER_PAGE_ID attribute.
        WebPageRenderer.putFooterPage(page, option, service.getHolder().getBook().getStringAttribute("R_FOOTER_PAGE_ID"));
        // The option object is serialized into the init script here, so every key must be set
        // before this step.
        page.addFormattedScript("Applications.init(() => new BlogController(), %s);", option);
        return page;
    }
}
