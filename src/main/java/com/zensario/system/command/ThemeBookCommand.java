/*
 * Times a full web-theme render of the book given by -id. The exporter first runs export, and then
 * each chapter is exported and each of its elements rendered with the book's web theme. All of
 * this runs inside try-with-resources, so the exporter is closed before the stopwatch stops and
 * the close time is included. The result is the elapsed time in milliseconds.
 */
package com.zensario.system.command;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.theme.numbering.BookExporter;

import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Measures the time of rendering a book with its web theme.
 */
public final class ThemeBookCommand extends Command {
	@Override
	public final String getCommandNames() {
		return "pt";
	}

	@Override
	@SneakyThrows
	public final void execute(final CommandLine commandLine) {
		final var bookId = commandLine.getOption("id");
		if (StringUtils.isBlank(bookId)) {
			commandLine.setError(I18n.translateWithArgs("console.option_required", "-id"));
			return;
		}
		final var book = BookUtils.findBookById(bookId);
		if (book == null) {
			commandLine.setError(String.format("unknown book(%s)", bookId));
			return;
		}
		final var sw = new StopWatch();
		sw.start();

		// The holder pairs the book with the primary publishing that PublishingLookup finds for
		// the book's id.
		final var holder = new BookHolder(book, PublishingLookup.findPrimaryByBookId(book.getId()), ExportType.WEB_INCLUDE_HIDE);
		try (final var exporter = new BookExporter(holder)) {
			exporter.export();
			final var theme = book.getWebTheme();
			for (final var chapter : holder.getChapters()) {
				BookExporter.exportChapter(chapter);
				for (final var element : holder.getChapterElements(chapter)) {
					element.render(theme);
				}
			}
		}
		sw.stop();
		// %,d groups digits by locale, so 12345 ms prints as "Time: 12,345ms" where the comma is
		// the grouping mark.
		commandLine.setResult(String.format("Time: %,dms", sw.getTime(TimeUnit.MILLISECONDS)));
	}
}
