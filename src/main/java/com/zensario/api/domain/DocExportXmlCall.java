/*
 * Exports the documents named in docIds as XML files zipped together and sends the archive. Each
 * document is written to its own file under a timestamped temporary folder. One images file is
 * then written from the resource names that the shared BookXmlExporter collected across all
 * documents, and the folder is zipped. The temporary folder is removed whether or not the export
 * succeeds.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.tool.BookXmlExporter;
import com.zensario.book.tool.ImageExporter;
import com.zensario.epub.content.EpubZipper;
import com.zensario.json.JsonArray;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class DocExportXmlCall extends ApiRequestHandler
{
    private static final Logger log = Logger.getLogger(DocExportXmlCall.class.getName());

    @Override
    public void execute()
    {
        List<Book> books = new ArrayList<>();

        JsonArray bookIds = null;
        if ((bookIds = getArrayParameter("docIds")) != null) {
            bookIds.forEachString(bId -> {
                Book b = BookUtils.findBookById(bId);
                // Each unknown or unreachable id records its own error; the entry may still be
                // added, but hasErrors below stops the call before the list is used.
                if (b == null || !api.isBookAvailable(b)) {
                    addErrorMessage(ErrorType.API_HAS_NOT_DOC, bId);
                }
                books.add(b);
            });
        }

        // A missing or empty docIds array gives EMPTY_DOC, and this check comes before the per-id
        // errors are looked at.
        if (books.isEmpty()) {
            addError(ErrorType.EMPTY_DOC);
            return;
        }

        if (hasErrors()) {
            return;
        }

        File tempDir = new File(Preference.IO_TEMP_DIR.getDirectory(),
                "export/" + System.currentTimeMillis());
        FileOps.createDirectory(tempDir);
        FileOps.createDirectory(new File(tempDir, "book"));
        FileOps.createDirectory(new File(tempDir, "image"));

        // E.g. three documents, the first titled "Guide", give "books_Guide_3.zip" before
        // sanitizing.
        String fileName = "books_" + books.get(0).formatTitle(TextMode.PLAIN_TITLE,
                TextMode.HTML_MD) + "_" + books.size() + ".zip";
        // The zip sits in the parent of the temporary folder, so deleting that folder in finally
        // leaves the zip in place.
        File zipFile = new File(tempDir.getParentFile(),
                AppUtils.textHelper.sanitizeFileName(fileName));

        try {
            BookXmlExporter exporter = new BookXmlExporter();
            // One exporter serves every document, so its resource names cover all of them when the
            // images are exported.
            for (Book book : books) {
                File bookFile = new File(tempDir, "book/" + book.getId() + ".xml");
                exporter.export(book, new BufferedWriter(new PrintWriter(bookFile, "UTF-8")));
            }

            File imageFile = new File(tempDir, "image/images.xml");
            ImageExporter imageExporter = new ImageExporter(tempDir, exporter.getResourceNames());
            imageExporter.exportImages(new BufferedWriter(new PrintWriter(imageFile, "UTF-8")));

            EpubZipper zipper = new EpubZipper(tempDir);
            zipper.writeZip(zipFile);

            sendFile(zipFile, "application/x-zip-compressed");

        } catch (Throwable e) {
            addErrorMessage(ErrorType.ERROR, e.getMessage());
        } finally {
            try {
                FileUtils.deleteDirectory(tempDir);
            } catch (IOException ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

}
