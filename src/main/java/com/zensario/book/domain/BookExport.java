package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.imports.BookImporter;
import com.zensario.model.AccessControlHelper;
import com.zensario.task.domain.Todo;
import com.zensario.util.AppUtils;
import com.zensario.video.domain.ClipCopier;
import com.zensario.visual.domain.VisualPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public final class BookExport extends ProgressTask {
	/**
	 * A single importer serves every entry, so id mappings from all copies build up for the final
	 * rewrite.
	 */
	private final BookImporter importer;

	private final List<BookEntry> entries = new ArrayList<>();

	public BookExport() {
		this(null);
	}

	public BookExport(Book book) {
		importer = new BookImporter();
		importer.setCopyType(BookCopyType.BOOK_2_BOOK);
		if (book != null) {
			// The single-book constructor queues that book under a generated copy name.
			addBook(book, AppUtils.makeCopyName(book.getPlainTitle(), 2000));
		}
	}

	public final void copyTagsToBook() {
		importer.setCopyType(BookCopyType.TAG_2_BOOK);
	}

	public final void addBook(Book book, String title) {
		BookEntry entry = new BookEntry();
		entry.book = book;
		entry.title = title;
		entries.add(entry);
	}

	public final List<Book> exportBooks() {
		List<Book> books = new ArrayList<>();
		// Progress starts at 10, and each entry's content adds about 80 divided by the entry
		// count, using integer division. Example: 3 entries of 5 chapters each give 80/3 = 26,
		// then 26/5 = 5 per chapter, so 25 per book and 85 in total.
		execute(() -> {
			advanceProgress(10);
			entries.forEach(entry -> {
				Book source = entry.book;
				Book copy = source.copyWithTitle(entry.title);
				books.add(copy);

				SqlTransaction.execute(() -> {
					// Copy static files
					if (source.isStatic()) {
						StaticFileManager sourceFiles = new StaticFileManager(source);
						copy.setConfig(new Object[]{"static_file", null});
						try {
							FileUtils.copyDirectory(sourceFiles.getRootDirectory(), new StaticFileManager(copy).getRootDirectory());
						} catch (IOException e) {
							// The checked IOException is wrapped so it can leave the transaction
							// lambda.
							throw new RuntimeException(e);
						}
					}

					copy.save();

					// Grant access to book owner
					AccessControlHelper.grant(AccessControlType.BOOK_OWNER, copy);
				});

				// Add book to importer
				importer.addBook(copy);
				// The mapping is registered before the page, clip and chapter copies below, which
				// use the same importer.
				importer.registerIdMapping(source, copy);

				if (source.isVisual()) {
					List<VisualPage> pages = VisualPage.findByBook(source);
					int totalPages = pages.size();
					SqlTransaction.execute(() -> {
						for (VisualPage page : pages) {
							page.copyTo(copy, importer);
							// With integer division, 1 entry and 100 pages give 80/1/100 = 0, so
							// progress stays put.
							advanceProgress(80 / entries.size() / totalPages);
						}
						importer.rewriteVisualPages();
					});
				} else if (!source.isStatic()) {
					if (source.isVideo()) {
						new ClipCopier(importer).copyClips(source, copy, 80 / entries.size(), this::advanceProgress);
					} else {
						copyChapters(copy, source, null);
						BookCopyType copyType = importer.getCopyType();
						if (copyType != null && copyType.supportTodo()) {
							RequestContext.cacheModel(copy);
							// Create todos for the proofreading elements of the copy
							ChapterElementHelper.forEachElement(condition -> {
								condition.addEqual("R_TYPE", "proofreading");
								condition.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", cc -> cc.addEqual("R_BOOK_ID", copy.getId()));
							}, Todo::createOrUpdateForElement);
						}
					}
				}
			});

			// Runs once, after every entry has been copied, so references that point across copied
			// books can be resolved.
			SqlTransaction.execute(() -> {
				importer.rewriteChapterReferences();
				importer.applyMappings();
			});
		});
		return books;
	}

	/**
	 * Overrides any earlier copy type. The publishing is inserted before chapters are copied to
	 * its id. This needs at least one queued entry.
	 */
	public final void publishBooks(Publishing publishing) {
		importer.setCopyType(BookCopyType.BOOK_2_TAG);

		execute(() -> {
			advanceProgress(10);
			SqlTransaction.execute(publishing::insert);
			copyChapters(null, entries.get(0).book, publishing);
		});
	}

	/**
	 * Only one target is used: with a publishing, chapters are copied to the publishing id;
	 * without one, they are copied into book. Each chapter runs in its own SqlTransaction.execute
	 * call.
	 */
	private void copyChapters(Book book, Book source, Publishing publishing) {
		List<Chapter> chapters = source.getChapters();
		int count = chapters.size();
		for (Chapter chapter : chapters) {
			SqlTransaction.execute(() -> {
				if (publishing != null) {
					chapter.copyToBook(publishing.getId(), importer);
				} else {
					chapter.copyChapter(book, true, importer, -1L);
				}
			});
			// With zero chapters the loop body never runs, so count never divides.
			advanceProgress(80 / entries.size() / count);
		}
	}

	/**
	 * Returns the queued source books, not the copies.
	 */
	public final List<Book> getBooks() {
		return entries.stream().map(b -> b.book).collect(Collectors.toList());
	}
}
