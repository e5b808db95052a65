/*
 * Background job that exports a whole library as one zipped HTML site. Running as the requesting
 * user with the library's locale, it walks all library items and exports each accessible book or
 * article once, and each web page once, into a temp directory. Books are also registered with a
 * cross-reference manager. Library pages, cross-reference scripts, the library index and resources
 * are written next, and the directory is then zipped into an export file. decorateJson reads the
 * progress tracker created there while the job runs.
 */
package com.zensario.epub;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.book.controller.LocaleRunner;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.export.html.BookIndexWriter;
import com.zensario.book.export.html.HtmlContentExporter;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.book.export.html.LibraryIndexWriter;
import com.zensario.book.export.html.WebPageWriter;
import com.zensario.book.page.WebPage;
import com.zensario.epub.content.EpubZipper;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.LibraryItem;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.util.AppUtils;
import com.zensario.work.ProgressTracker;
import com.zensario.work.Work;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class ExportLibraryHtmlWork extends Work {
	private static final Logger logger = Logger.getLogger(ExportLibraryHtmlWork.class.getName());
	private final User user;
	private final Library library;
	/**
	 * Null until exportLibrary starts.
	 */
	private ProgressTracker progress;

	public ExportLibraryHtmlWork(User user, Library library) {
		this.user = user;
		this.library = library;
	}

	@Override
	protected final void doWork() {
		RequestContext.runAs(user, () -> {
			new LocaleRunner();
			LocaleRunner.runWithLocale(user, library.getLocale(), () -> {
				try {
					// This call performs the whole export; any failure marks the job failed.
					exportLibrary();
				} catch (Throwable e) {
					fail(e);
				}

			});
		});
	}

	@Override
	public final JsonObject decorateJson(JsonObject object) {
		// A finished job reports the library's export files; a running one reports the tracker's
		// percent, or 0 before the tracker exists.
		if (isCompleted()) {
			object.putObject("result", (obj) -> {
				obj.putValue("data", ExportFile.toJsonForLibrary(library));
			});
		} else {
			setProgress(progress == null ? 0 : progress.getPercent());
		}

		return object;
	}

	public final File exportLibrary() throws IOException {
		List<LibraryItem> items = library.getAllItems();
		logger.fine("size_of_library_items: " + items.size());
		// One step per item, four tracked stages and one final increment, e.g. 10 items give 15
		// steps.
		progress = new ProgressTracker(items.size() + 5);
		File tempDir = AppUtils.textHelper.getOrCreateDirectory(AppUtils.getTempDirectory(), "library_html/" + System.currentTimeMillis());
		logger.fine("library_build_temp_directory: " + tempDir.getAbsolutePath());
		HtmlResourceExporter resources = new HtmlResourceExporter();
		String logo = library.getConfigString("logo", null);
		// Only logos under the image path are registered for copying into the export.
		if (logo != null && logo.startsWith("/r/image/get/")) {
			resources.registerImage(logo);
		}

		// Item access is checked against the request's current user.
		User currentUser = RequestContext.getUser();
		// Keyed by book or page id, so an item that appears more than once in the library is
		// exported once. Pages map to null, and all values are later passed to exportLibrary.
		Map<String, BookHolder> exported = new HashMap();

		try {
			HtmlContentExporter bookExporter = new HtmlContentExporter(tempDir, resources);
			LibraryHtmlCrossReferenceManager references = new LibraryHtmlCrossReferenceManager();

			for (LibraryItem item : items) {
				// Counted for every item, including skipped ones, so the item steps always
				// complete.
				progress.increment();
				if (item.getType().supportDocument() && item.canAccess(currentUser)) {
					try {
						if (item.getBook() != null) {
							BookHolder bookHolder = item.getBookHolder();
							Book book = bookHolder.getBook();
							logger.fine(String.format("library_book(%s)_item_build_started", book));
							RequestContext.cacheModel(book);
							// Only articles and books are exported; other kinds and repeated ids
							// are skipped.
							if (!exported.containsKey(book.getId()) && (book.isArticle() || book.isBook())) {
								bookExporter.prepareBook(bookHolder);
								exported.put(book.getId(), bookHolder);
								BookHolder itemHolder = item.getBookHolder();
								Book itemBook = itemHolder.getBook();
								Publishing publicPublishing = item.getPublicPublishing();
								String bookId = itemBook.getId();
								// A public publishing's HTML export link names the book's index
								// file when present; otherwise the book id does.
								ContextInitializer exportSupport = new ContextInitializer(bookId, publicPublishing == null ? bookId : publicPublishing.getExportLink(ExportType.HTML));

								try (BookExporter bookHtmlExporter = new BookExporter(itemHolder, exportSupport)) {
									bookHtmlExporter.export();
									(new BookIndexWriter(itemHolder, library, resources)).writeFile(tempDir, exportSupport.getLink() + ".html");
								}

								// Targets and links are collected now, but resolving waits until
								// every book is registered.
								references.addBook(bookHolder);
							}

							logger.fine(String.format("library_book(%s)_item_build_ended", book));
						} else if (item.getPage() != null) {
							WebPage webPage = item.getPage();
							logger.fine(String.format("library_web_page(%s)_item_build_started", webPage));
							if (!exported.containsKey(webPage.getId())) {
								exported.put(webPage.getId(), null);
								WebPage pageToWrite = item.getPage();
								Publishing itemPublish = pageToWrite.getPublishing();
								String pageName = pageToWrite.getId();
								// Uses the same naming rule as books: the publishing link when
								// present, otherwise the page id.
								ContextInitializer exportSupport = new ContextInitializer(pageName, itemPublish == null ? pageName : itemPublish.getLink());
								(new WebPageWriter(pageToWrite, resources, library)).writePage(tempDir, exportSupport.getLink() + ".html");
							}

							logger.fine(String.format("library_web_page(%s)_item_build_ended", webPage));
						}
					} catch (Throwable e) {
						// Unchecked exceptions and errors propagate unchanged and checked ones are
						// wrapped; either way the whole export stops.
						if (e instanceof RuntimeException) {
							throw (RuntimeException) e;
						}
						if (e instanceof Error) {
							throw (Error) e;
						}
						throw new RuntimeException(e);
					}
				}
			}

			progress.runTracked(() -> {
				bookExporter.exportLibrary(library, exported.values());
			});
			progress.runTracked(() -> {
				// Runs after the item loop, because a link may point into any exported book.
				references.writeFiles(tempDir);
			});
			progress.runTracked(() -> {
				(new LibraryIndexWriter(library, resources)).writeLibraryIndex(tempDir);
			});
			progress.runTracked(() -> {
				resources.exportResources(tempDir);
			});
			ExportFile exportFile = ExportFile.createHtml(library.getId());
			File outputFile = exportFile.getFile();
			(new EpubZipper(tempDir)).writeZip(outputFile);
			exportFile.insert();
			progress.increment();
			logger.fine(String.format("export_file(%s/%,d)_created", outputFile.getAbsolutePath(), outputFile.length()));
			return outputFile;
		} finally {
			try {
				// Removes the temp directory on success and on failure; a failed delete is only
				// logged.
				FileUtils.deleteDirectory(tempDir);
				logger.fine("library_build_temp_directory_deleted");
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

		}

	}
}
