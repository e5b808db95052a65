/*
 * Exports one book as a zipped HTML package. The book is numbered and exported, then its pages,
 * index and resources are written into a fresh temp directory. That directory is zipped into a
 * registered export file and removed afterwards. Progress combines a four-step tracker with the
 * page writer's own percentage, and error reports are kept apart in an optional list.
 */
package com.zensario.epub;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.export.html.BookIndexWriter;
import com.zensario.book.export.html.HtmlContentExporter;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.epub.content.EpubZipper;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;
import com.zensario.work.ProgressTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class BookHtmlExporter {
	private static final Logger logger = Logger.getLogger(BookHtmlExporter.class.getName());
	private final BookHolder bookHolder;
	private final String bookId;
	private final ProgressTracker progress;
	private List<ErrorReport> items;
	private HtmlContentExporter contentExporter;

	public BookHtmlExporter(Book book) {
		this(book, book.getId());
	}

	public BookHtmlExporter(Book book, String bookId) {
		bookHolder = new BookHolder(book, ExportType.HTML);
		this.bookId = bookId;
		// The four steps are the temp directory, the index, the resources and the final increment
		// in the finally block.
		progress = new ProgressTracker(4);
	}

	@SneakyThrows
	public final File exportHtml(ContextInitializer initializer) {
		// The millisecond timestamp gives each run its own directory.
		File tempDir = new File(AppUtils.getTempDirectory(), "html/" + System.currentTimeMillis());
		FileOps.createDirectory(tempDir);
		progress.increment();

		try (BookExporter bookExporter = new BookExporter(bookHolder, initializer)) {
			bookExporter.export();
			HtmlResourceExporter resources = new HtmlResourceExporter();
			// Assigned before pages are written, so getProgress can read its percentage during the
			// export.
			contentExporter = new HtmlContentExporter(tempDir, resources);
			contentExporter.exportBook(bookHolder);
			progress.runTracked(() -> {
				(new BookIndexWriter(bookHolder, resources)).writeIndex(tempDir);
			});
			progress.runTracked(() -> {
				resources.exportResources(tempDir);
			});
			ExportFile exportFile = ExportFile.createHtml(bookId);
			File file = exportFile.getFile();
			(new EpubZipper(tempDir)).writeZip(file);
			exportFile.insert();
			return file;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			progress.increment();
		}
	}

	public final int getProgress() {
		// Tracker percent weighs 30% and the page writer's percent 70%, e.g. 50% and 20% give 15
		// + 14 = 29; the sum is not capped at 100.
		float percent = (float) progress.getPercent() * 0.3F;
		if (contentExporter != null) {
			percent += 0.7F * (float) contentExporter.getPercent();
		}

		return (int) percent;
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
		// Returns an empty list instead of null when nothing was added.
		return items == null ? Collections.emptyList() : items;
	}
}
