/*
 * Builds an EPUB file for one book. After the book is numbered and exported, it writes mimetype
 * and META-INF/container.xml and registers every chapter's file name. It then writes the cover
 * page, each chapter, the table of contents, the manifest, optional theme styles and the OPF
 * package, and zips the temp directory into a registered export file. progressSteps counts
 * finished stages out of seven for getProgress. Once the build ends, whether or not it succeeded,
 * the numbering context's errors become the report items.
 */
package com.zensario.epub;

import com.zensario.base.domain.Upload;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.epub.content.ChapterFileNamer;
import com.zensario.epub.content.EpubZipper;
import com.zensario.epub.content.ImageExporter;
import com.zensario.epub.css.BookStyleWriter;
import com.zensario.epub.css.ChapterWriter;
import com.zensario.epub.css.CoverImage;
import com.zensario.epub.css.CoverPageWriter;
import com.zensario.epub.css.EpubAssetWriter;
import com.zensario.epub.css.EpubFixedFilesWriter;
import com.zensario.epub.css.EpubFolderWriter;
import com.zensario.epub.css.ManifestWriter;
import com.zensario.epub.css.PackageOpfWriter;
import com.zensario.epub.css.TocWriter;
import com.zensario.model.ModelQueries;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class EpubMaker {
	private static final Logger logger = Logger.getLogger(EpubMaker.class.getName());
	private final BookHolder bookHolder;
	private final Book book;
	private final String exportName;
	private final ChapterFileNamer chapterFiles;
	/**
	 * Stays null until addItem or the end of buildEpub; buildEpub replaces it with the numbering
	 * context's errors.
	 */
	private List<ErrorReport> items;
	/**
	 * Ranges from 0 to 7; see getProgress.
	 */
	private int progressSteps = 0;

	public EpubMaker(Book book, String exportName) {
		this.book = book;
		this.exportName = exportName;
		bookHolder = new BookHolder(book, ExportType.EPUB);
		chapterFiles = new ChapterFileNamer(bookHolder);
	}

	@SneakyThrows
	public final File buildEpub(ContextInitializer exportSupport) {
		File tempDir = new File(AppUtils.getTempDirectory(), "epub/" + System.currentTimeMillis());
		FileOps.createDirectory(tempDir);
		ImageExporter imageExporter = new ImageExporter(tempDir);

		try {
			try (BookExporter exporter = new BookExporter(bookHolder, exportSupport)) {
				exporter.export();
				// Created before any file is written, but used only at the end to pack the whole
				// directory.
				EpubZipper zipper = new EpubZipper(tempDir, true);
				new EpubFixedFilesWriter();
				File mimetypeFile = new File(tempDir, "mimetype");
				FileUtils.writeStringToFile(mimetypeFile, "application/epub+zip", StandardCharsets.UTF_8);
				progressSteps++;
				new EpubAssetWriter();
				XmlWriter w = new XmlWriter();
				w.appendText("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				w.openTag("container", "version", "1.0", "xmlns", "urn:oasis:names:tc:opendocument:xmlns:container");
				w.openTag("rootfiles");
				// Declares OPS/book.opf as the package document.
				w.openTag("rootfile", "full-path", "OPS/book.opf", "media-type", "application/oebps-package+xml");
				w.openTag("/rootfiles");
				w.openTag("/container");
				File xmlFile = new File(tempDir, "META-INF/container.xml");
				FileUtils.writeStringToFile(xmlFile, w.toString(), StandardCharsets.UTF_8);
				progressSteps++;
				List<Chapter> chapters = bookHolder.getChapters();
				// Every chapter is registered before the cover page or any chapter is written, so
				// each chapter already has a file name when pages are generated.
				for (Chapter chapter : chapters) {
					chapterFiles.registerChapter(chapter);
				}

				new EpubFolderWriter();
				// Null when the book has no usable cover; CoverPageWriter receives it as is.
				CoverImage coverImage = getCoverImage(tempDir);
				CoverPageWriter coverPageWriter = new CoverPageWriter(book, chapterFiles, imageExporter, coverImage);
				coverPageWriter.write(tempDir, "rabbitz_cover");

				for (Chapter chapter : chapters) {
					// When the chapter is renumbered, chapter numbering restarts from this chapter on.
					if (chapter.isRenumbered()) {
						NumberingContext.currentContext().resetChapterCounter();
					}

					ChapterWriter writer = new ChapterWriter(chapter, chapterFiles, imageExporter, ExportType.EPUB);
					String chapterFile = chapterFiles.fileNameOf(chapter);
					writer.write(tempDir, chapterFile);
				}

				progressSteps++;
				new TocWriter(book, chapterFiles).write(tempDir);
				progressSteps++;
				new ManifestWriter(book, chapterFiles).write(tempDir);

				// Style sheets are written only when the book has a theme.
				if (bookHolder.getTheme() != null) {
					new BookStyleWriter(book, imageExporter).writeStyles(tempDir);
				}

				progressSteps++;
				PackageOpfWriter opfWriter = new PackageOpfWriter(book, coverImage, imageExporter);
				// Chapters are added to the package in book order, under the same file names their
				// pages were written to.
				for (Chapter chapter : chapters) {
					opfWriter.addChapter(chapterFiles.fileNameOf(chapter));
				}

				opfWriter.write(tempDir);
				progressSteps++;
				ExportFile exportFile = ExportFile.createEpub(exportName);
				File file = exportFile.getFile();
				zipper.writeZip(file);
				exportFile.insert();
				return file;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} finally {
			// Runs on success and on failure, so errors collected during a failed build are still
			// reported.
			items = NumberingContext.currentContext().getErrors();

			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			// Sets progress to 100 once the build has ended, even after a failure.
			progressSteps = 7;
		}
	}

	private CoverImage getCoverImage(File tempDir) throws IOException {
		CoverImage coverImage = null;
		// Returns a cover only when the book names an upload, that upload exists and its file is
		// on disk.
		if (StringUtils.isNotBlank(book.getEpubCoverImage())) {
			Upload upload = ModelQueries.findById(Upload.class, book.getEpubCoverImage());
			if (upload != null) {
				File imageFile = upload.getFile();
				if (imageFile.exists()) {
					String fileName = "images/cover";
					String contentType = upload.getContentType();
					if (contentType != null && contentType.startsWith("image/")) {
						// Takes the subtype as the extension, e.g. "image/png" gives
						// "images/cover.png"; a missing or non-image type leaves the name without
						// an extension.
						fileName += "." + contentType.substring(6);
					}

					coverImage = new CoverImage(fileName, contentType);
					FileUtils.copyFile(imageFile, new File(tempDir, "OPS/" + coverImage.getLocation()));
				}
			}
		}

		return coverImage;
	}

	public final int getProgress() {
		// For example, 3 finished steps give 3 / 7 * 100 = 42.86, truncated to 42.
		return (int) ((float) progressSteps / 7.0F * 100.0F);
	}

	public final boolean hasItems() {
		return items != null && !items.isEmpty();
	}

	public final void addItem(ErrorReport reportItem) {
		if (items == null) {
			items = new ArrayList();
		}

		items.add(reportItem);
	}

	public final List<ErrorReport> getItems() {
		// May return null, whereas hasItems treats null as empty.
		return items;
	}
}
