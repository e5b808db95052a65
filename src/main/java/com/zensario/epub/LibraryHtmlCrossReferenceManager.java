/*
 * Collects cross-reference data for every book in a library export and writes one script file per
 * book. All books must be added before writeFiles runs, since each book's pending links are
 * resolved by searching every registered book.
 */
package com.zensario.epub;

import com.zensario.book.domain.BookHolder;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

class LibraryHtmlCrossReferenceManager {
	private static final Logger logger = Logger.getLogger(LibraryHtmlCrossReferenceManager.class.getName());
	private final List<BookCrossReference> bookReferences = new ArrayList();

	final void addBook(BookHolder bookHolder) {
		BookCrossReference crossReference = new BookCrossReference(bookHolder);
		crossReference.collectTargets();
		crossReference.collectLinks();
		bookReferences.add(crossReference);
	}

	final void writeFiles(File tempDir) throws IOException {
		logger.fine("library_cross_reference_files_build_started");
		// Every book's script goes under resource/script in the export directory.
		File refDirectory = AppUtils.textHelper.getOrCreateDirectory(tempDir, "resource/script");

		for (BookCrossReference crossReference : bookReferences) {
			logger.fine(String.format("book(%s)_cross_reference_file_build_started", crossReference.bookHolder.getBook()));
			crossReference.writeScript(this, refDirectory);
		}

		logger.fine("library_cross_reference_files_build_ended");
	}

	final String findReference(String link) {
		// Books are searched in the order they were added, so when two books share an id the
		// earliest one wins.
		for (BookCrossReference crossReference : bookReferences) {
			String resolved = crossReference.resolve(link);
			if (resolved != null) {
				return resolved;
			}
		}

		return null;
	}

	static enum RefType {
		BOOK, CHAPTER, ELEMENT;
	}
}
