/*
 * Renders a library's export landing page through LibraryExportPage in HTML mode and writes it to
 * index.html in the export directory. It then registers the library's configured logo and favicon
 * with the exporter, so exportResources copies them.
 */
package com.zensario.book.export.html;

import com.zensario.book.domain.ExportType;
import com.zensario.library.Library;
import com.zensario.library.LibraryExportPage;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class LibraryIndexWriter {

    private static final Logger logger = Logger.getLogger(LibraryIndexWriter.class.getName());

    private final Library library;
    private final HtmlResourceExporter exporter;

    public LibraryIndexWriter(Library library, HtmlResourceExporter exporter) {

        this.library = library;
        this.exporter = exporter;
    }

    public final void writeLibraryIndex(File exportDir) throws IOException {

        logger.fine("library_index_file_make_started");

        LibraryExportPage page = new LibraryExportPage(library, ExportType.HTML);

        File indexFile = new File(exportDir, "index.html");
        AppUtils.textHelper.writeText(indexFile, page.buildPage(exporter).render());

        // The return value is ignored; the call exists for its side effect of registering the
        // image. A missing config value arrives as null and registers nothing.
        exporter.resolveLink(library.getConfigString("logo", null));
        exporter.resolveLink(library.getConfigString("favicon", null));

        logger.fine("library_index_file_make_ended");
    }
}
