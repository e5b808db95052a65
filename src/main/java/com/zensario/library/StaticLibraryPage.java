/*
 * Builds the page for a single book viewed inside its library. The title is the book's plain
 * title. HTML exports load styles and scripts from resource/ paths, while other types use bundled
 * web resources. A JSON options object with the book id, library id and a default URL starts a
 * StaticLibraryController in the browser.
 */
package com.zensario.library;

import com.zensario.ModuleType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.html.Web;
import com.zensario.html.layout.FaviconHelper;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;

public final class StaticLibraryPage {
    private final Book book;
    private final Library library;
    private final ExportType exportType;

    public StaticLibraryPage(Book book, Library library, ExportType exportType) {
        this.book = book;
        this.library = library;
        this.exportType = exportType;
    }

    public final Page buildPage() {
        try {
            // The title is formatted as plain text with markdown removed.
            Page page = new Page(book.formatTitle(new TextMode[]{TextMode.PLAIN_TITLE, TextMode.REMOVE_MD}), library.getLocale());
            // HTML exports reference files under resource/ and also load layout.js. Other export
            // types use the bundled web styles and scripts.
            if (exportType == ExportType.HTML) {
                page.addStyle("resource/style/librarysearch.css");
            } else {
                page.addWebStyles(Web.WEB, Web.LIBRARYSEARCH);
            }
            page.applyModuleForLibrary(ModuleType.STATIC_VIEWER, library);
            if (exportType == ExportType.HTML) {
                page.addScript("resource/script/layout.js");
                page.addScript("resource/script/librarysearch.js");
            } else {
                page.addWebScripts(Web.WEB, Web.LIBRARYSEARCH);
            }
            new FaviconHelper(exportType).setFavicon(page, library);

            JsonObject options = ModuleType.STATIC_VIEWER.createOption();
            options.putString("bookId", book.getId());
            options.putString("libraryId", library.getId());
            // The default URL is the book link with /_library appended, so a link of /b/x becomes
            // /b/x/_library.
            options.putString("defaultUrl", BookUtils.getBookLink(book) + "/_library");
            // The book logo is always written for ExportType.WEB, whatever the page's export type.
            LogoHelper.writeBookLogo(ExportType.WEB, book, library, options);
            page.addFormattedScript("Applications.init(() => new StaticLibraryController(), %s);", options);
            return page;
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }
}
