/*
 * Renders one web page through WebPageView in its library's context and passes the HTML through
 * rewriteForWeb. That makes images, CSS url() references and download links point at the export's
 * image/ and file/ folders. The result is written under the given file name in the export
 * directory.
 */
package com.zensario.book.export.html;

import com.zensario.book.page.WebPage;
import com.zensario.html.Html;
import com.zensario.library.Library;
import com.zensario.util.AppUtils;
import com.zensario.wp.view.WebPageView;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class WebPageWriter {

    private static final Logger logger = Logger.getLogger(WebPageWriter.class.getName());

    private final WebPage page;
    private final HtmlResourceExporter exporter;
    private final Library library;

    public WebPageWriter(WebPage page, HtmlResourceExporter exporter, Library library) {

        this.page = page;
        this.exporter = exporter;
        this.library = library;
    }

    public final void writePage(File exportDir, String fileName) throws IOException {

        File file = new File(exportDir, fileName);

        Html html = new WebPageView(page, library).buildPage(exporter);
        String output = html.render();
        // rewriteForWeb registers the images and uploads it meets, so this must run before the
        // exporter's exportResources copies them.
        AppUtils.textHelper.writeText(file, exporter.rewriteForWeb(output));
        logger.fine(String.format("web_page(%s)_file(%s)_created", page, file.getName()));
    }
}
