/*
 * Builds the download view page for one library. It creates a Page titled and localized from the
 * library, adds the web and library-search styles and scripts, and sets the favicon. It then emits
 * a startup script that passes a JSON options object to a LibraryDownloadController in the
 * browser.
 */
package com.zensario.library;

import com.zensario.ModuleType;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.html.Web;
import com.zensario.html.layout.FaviconHelper;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;

public final class LibraryDownloadPage {

    private final Library library;

    public LibraryDownloadPage(Library library) {
        this.library = library;
    }

    /**
     * Any exception thrown while the page is assembled is wrapped in a RuntimeException, so
     * callers need no throws clause.
     */
    public final Page buildPage() {
        try {
            Page page = new Page(library.getName(), library.getLocale()).enableAnalytics();
            page.addWebStyles(Web.WEB, Web.LIBRARYSEARCH);
            page.applyModuleForLibrary(ModuleType.LIBRARY, library);
            page.addWebScripts(Web.WEB, Web.LIBRARYSEARCH);
            new FaviconHelper().setFavicon(page, library);
            JsonObject options = ModuleType.LIBRARY.createOption();
            // The logo is always written for ExportType.WEB, because this page has no export mode
            // of its own.
            LogoHelper.writeLogo(ExportType.WEB, library, options);
            options.putString("libraryId", library.getId());
            options.putString("libraryName", library.getName());
            // The %s is filled with the options object, so every key has to be set before this
            // call.
            page.addFormattedScript("Applications.init(() => new LibraryDownloadController(%s));", options);
            return page;
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }
}
