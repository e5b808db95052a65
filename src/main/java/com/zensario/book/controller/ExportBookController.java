/*
 * Serves the export page and builds a zip of several books for download. load gathers the
 * available web and PDF themes and layouts for the Export view. export writes each selected book
 * the user may access as an XML file under a fresh temporary directory. It then writes an XML
 * index of the images those books reference, zips the directory and sends the zip. The directory
 * and the zip are deleted afterwards, whether or not sending succeeded.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Cacheable;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.tool.BookXmlExporter;
import com.zensario.book.tool.ImageExporter;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.epub.content.EpubZipper;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Controller for book export.
 */
public class ExportBookController extends BaseController {

    /**
     * Records the start and end of each export together with the current user.
     */
    private static final Logger logger = Logger
	    .getLogger(ExportBookController.class.getName());

    @AccessControl2(roles = { Role.WRITER })
    @Cacheable(timeout = 1)
    public ViewResult load() {
	JsonObject result = new JsonObject();
	// Web themes use the filtered listing with the flag true, while PDF themes use the plain
	// listing.
	result.putValue("webThemes", Theme.listByTypeFiltered(ThemeType.WEB,
		true));
	result.putValue("pdfThemes", Theme.listByType(ThemeType.PDF));
	result.putValue("webViewerLayouts", WebViewerLayout.listAll());
	result.putValue("pdfPageLayouts", PdfPageLayout.listAll());
	return new ViewResult("Export", result);
    }

    @AccessControl2(roles = { Role.WRITER })
    @SneakyThrows
    public void export(JsonObject data) {
	// The working directory is named by the current millisecond under export in the temp
	// directory. Its book and image subfolders are where the exporters write.
	File baseDir = new File(Preference.IO_TEMP_DIR
		.getDirectory(), "export/" + System.currentTimeMillis());
	FileOps.createDirectory(baseDir);
	FileOps.createDirectory(new File(baseDir, "book"));
	FileOps.createDirectory(new File(baseDir, "image"));

	List<Book> books = new ArrayList<Book>();
	// Each key of the request data is a book id, and only keys whose value is true are selected. A
	// book failing the owner, collaborator or reviewer check is dropped without an error.
	for (String bookId : data.getKeys()) {
	    if (data.isTrue(bookId)) {
		Book book = BookUtils.findBookById(bookId);
		if (AccessControlHelper.hasAccess(book, AccessControlType.BOOK_OWNER,
			AccessControlType.BOOK_COLLABORATOR,
			AccessControlType.BOOK_REVIEWER))
		    books.add(book);
	    }
	}
	// The name is built from the first book's plain title without markdown, plus the count. For
	// example, two books whose first is titled Intro give books_Intro_2.zip before sanitizing, and
	// no selection gives books__0.zip.
	String fileName = "books_"
		+ (books.isEmpty() ? "" : books.get(0).formatTitle(new TextMode[] {
			TextMode.PLAIN_TITLE, TextMode.REMOVE_MD }))
		+ "_" + books.size() + ".zip";
	// The zip goes in the parent of baseDir, so it is not written inside the directory being
	// zipped.
	File zipFile = new File(baseDir.getParentFile(), AppUtils.textHelper
		.sanitizeFileName(fileName));
	try {
	    logger.info("book_export_started_by_" + currentUser());
	    // One exporter serves all books, so it gathers every book's resource names for the image
	    // exporter below.
	    BookXmlExporter bookExporter = new BookXmlExporter();
	    for (Book book : books) {
		logger.fine("book_" + book.getTitle());
		File file = new File(baseDir, "book/" + book.getId() + ".xml");
		BufferedWriter writer = (new BufferedWriter(new PrintWriter(file, "UTF-8")));
		bookExporter.export(book, writer);
	    }

	    // The image index is written only after all books, because it needs the resource names
	    // collected above.
	    File imageXml = new File(baseDir, "image/images.xml");
	    ImageExporter imageExporter = new ImageExporter(baseDir,
		    bookExporter.getResourceNames());
	    imageExporter.exportImages(new BufferedWriter(new PrintWriter(
		    imageXml, "UTF-8")));

	    EpubZipper zipper = new EpubZipper(baseDir);
	    zipper.writeZip(zipFile);

	    sendFileAs(zipFile.getName(), zipFile,
		    "application/x-zip-compressed", zipFile.length());

	    logger.info("book_export_ended_by_" + currentUser());
	} finally {
	    FileUtils.deleteDirectory(baseDir);
	    FileOps.deleteFile(zipFile);
	}
    }
}
