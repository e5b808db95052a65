/*
 * Builds the public web page for a video book. It applies the web, search and video styles,
 * scripts and module, then assembles an options object that the page's init script hands to a
 * VideoController. The library is resolved once, in the constructor; library fields and the
 * selected clip id are added only when they are present. The clip list is built from the book's
 * clip tree, and every clip is exported through one shared ClipUrls.
 */
package com.zensario.video.html;

import com.zensario.ModuleType;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.BookSummary;
import com.zensario.css.tailwindcss.CssGenerator;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryResolver;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.ClipUrls;
import com.zensario.video.domain.VideoBook;
import com.zensario.webpage.WebPageRenderer;

public final class VideoPageBuilder {

    private final VideoBook bookVideos;

    private final Clip clip;

    private final Library library;

    public VideoPageBuilder(Book book, Clip clip, LibraryResolver libraryResolver) {
        super();
        bookVideos = new VideoBook(book);
        this.clip = clip;
        library = libraryResolver.findLibraryForBook(book);
    }

    public final Page createPage() {

        Page page = new Page(bookVideos.getTitle(), bookVideos.getLocale()).enableAnalytics();
        page.addWebStyles(Web.WEB, Web.LIBRARYSEARCH, Web.VIDEO);
        page.applyModuleForBookAndLibrary(ModuleType.VIDEO, bookVideos.getBook(), library, ExportType.WEB);
        page.addWebScripts(Web.WEB, Web.WP, Web.LIBRARYSEARCH, Web.VIDEO);

        // The options start from the book summary JSON; each later put adds to this same object
        // before it is serialized into the init script.
        JsonObject option = ModuleType.VIDEO.createOption(new BookSummary(bookVideos.getBook()).toJson());
        if (bookVideos.hasThemeImage()) {
            option.putString("themeImage", bookVideos.getThemeImage());
        }

        if (library != null) {
            option.putString("libraryId", library.getId());
            option.putString("libraryName", library.getName());
        }

        if (clip != null) {
            option.putString("clipId", clip.getId());
        }

        // The clips array is filled inside a callback. A single ClipUrls is built for the whole
        // tree and reused for each clip's export JSON.
        option.putArray("clips", (clips) -> {
            ClipUrls clipUrls = new ClipUrls(bookVideos);
            bookVideos.getClipTree(true).forEach((clip) -> clips.addValue(clip.toExportJson(clipUrls)));
        });

        page.addInlineStyle(CssGenerator.generateCssForHtml(bookVideos.getBook().getSubject()));
        // Logo and footer data are written into option here, so both calls must stay before
        // addFormattedScript, which renders option into the script text.
        LogoHelper.writeBookLogo(ExportType.WEB, bookVideos.getBook(), library, option);
        WebPageRenderer.putFooterPage(page, option, bookVideos.getBook().getStringAttribute("R_FOOTER_PAGE_ID"));

        page.addFormattedScript("Applications.init(() => new VideoController(), %s);", option);

        return page;
    }

}
