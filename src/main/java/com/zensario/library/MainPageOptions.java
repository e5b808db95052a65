/*
 * Builds the JSON options for a library's main page. It uses the library's configured main page
 * or, when there is none, builds one whose HTML lays out the library's books as r-doc tags. The
 * page is rendered through WebPageRenderer into a mainPage object, and link and keep-library flags
 * are then added to it.
 */
package com.zensario.library;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageRenderer;

public final class MainPageOptions {

    private final Page page;
    private final Library library;
    private final ExportType exportType;

    public MainPageOptions(Page page, Library library, ExportType exportType) {
        this.page = page;
        this.library = library;
        this.exportType = exportType;
    }

    public final JsonObject buildOptions() {
        JsonObject option = new JsonObject();
        // A library that is itself a web page gets an empty object, with no mainPage key.
        if (library.isWebPage()) return option;

        WebPage mainPage = library.getMainPage();
        if (mainPage == null) {
            mainPage = new WebPage();
            mainPage.setId(library.getId());
            mainPage.setType(WebPageType.PAGE);
            mainPage.setName(library.getName());
            XmlWriter writer = new XmlWriter();
            // For the library whose id is "all", the generated page has empty HTML.
            if (!"all".equals(library.getId())) {
                int index = 0;
                for (BookHolder item : library.getDocuments(exportType)) {
                    DocumentType type = item.getBook().getType();
                    if (type == DocumentType.BOOK) {
                        // Each book becomes one r-doc tag in column 1, with rows numbered from 1
                        // in document order. Non-book documents are skipped and use no row, so
                        // book, article, book gives rows 1 and 2.
                        writer.emptyTag(new Object[]{"r-doc", "id", item.getBook().getId(), "view", "column3",
                                "column", "1", "row", ++index, "icon", "article"});
                    }
                }
            }
            mainPage.setHtml(writer.toString());
        }
        WebPageRenderer.putMainPage(page, option, mainPage, library.getThemeColorType(), exportType);
        // This relies on putMainPage having put a mainPage object into the options, and it writes
        // into that object.
        option.getObject("mainPage").putBoolean("openInNew", library.isOpenLinkInNewWindow());
        option.getObject("mainPage").putObject("keepLibrary", it -> {
            it.putString("id", library.getId());
            it.putBoolean("keepLibrary", library.isKeepLibrary());
        });
        return option;
    }
}
