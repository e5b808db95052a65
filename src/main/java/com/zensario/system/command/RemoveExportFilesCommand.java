/*
 * Goes through every ARTICLE and BOOK document and loads its export files with ExportFileCleaner.
 * For each document that has any, it runs cleanUp inside its own SqlTransaction and adds the
 * returned count to a running total, which the result reports.
 */
package com.zensario.system.command;

import com.zensario.analytics.domain.ExportFileCleaner;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.model.ModelQueries;

import java.util.concurrent.atomic.AtomicInteger;

public final class RemoveExportFilesCommand extends Command {
	@Override
	public final String getCommandNames() {
		return "remove-all-export-files";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		// An AtomicInteger is used because the count is updated inside a lambda, which cannot
		// assign a local variable.
		final var count = new AtomicInteger();
		final var books = ModelQueries.findAll(Book.class, condition -> condition.addInValues("TYPE", DocumentType.ARTICLE, DocumentType.BOOK));
		for (final var book : books) {
			final var fileCleaner = new ExportFileCleaner(book).load();
			// Documents with no export files open no transaction.
			if (fileCleaner.getExportFiles().isEmpty()) continue;
			SqlTransaction.execute(() -> count.addAndGet(fileCleaner.cleanUp()));
		}
		commandLine.setResult(String.format("The export files(%d) are removed.", count.get()));
	}
}
