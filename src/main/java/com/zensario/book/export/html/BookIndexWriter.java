/*
 * Renders a book's viewer page with ViewerPageBuilder in HTML export mode and writes it as a UTF-8
 * file into the export directory, either as index.html or under a given name. The library is
 * optional: the two-argument constructor passes null for it. The HtmlResourceExporter given here
 * is handed to the page builder's createPage, so the page is built against the same exporter that
 * later copies resources.
 */
package com.zensario.book.export.html;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.html.Html;
import com.zensario.html.layout.ViewerPageBuilder;
import com.zensario.library.Library;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class BookIndexWriter {

    private static final Logger logger = Logger.getLogger(BookIndexWriter.class.getName());

    private final BookHolder book;
    private final Library library;
    private final HtmlResourceExporter exporter;

    public BookIndexWriter(BookHolder book, HtmlResourceExporter exporter) {

        // No library context: the page builder receives null.
        this(book, null, exporter);
    }

    public BookIndexWriter(BookHolder book, Library library, HtmlResourceExporter exporter) {

        this.book = book;
        this.library = library;
        this.exporter = exporter;
    }

    public final void writeIndex(File exportDir) throws IOException {

        writeFile(exportDir, "index.html");
    }

    /**
     * Replaces an existing file rather than appending to it, so repeated writes to one name
     * leave only the latest page.
     */
    public final void writeFile(File exportDir, String fileName) throws IOException {

        File file = new File(exportDir, fileName);

        // The page is built anew on every call, so each file written reflects the book's current
        // state.
        Html page = (new ViewerPageBuilder(book, library, ExportType.HTML)).createPage(exporter);
        String output = page.render();

        FileUtils.writeStringToFile(file, output, StandardCharsets.UTF_8, false);

        logger.fine(String.format("book(%s)_index_file(%s)_created", book.getBook(), file.getName()));
    }
}
