/*
 * Removes anchor tags with only whitespace inside them from every non-object element of the book
 * given by -b. Image elements are checked in their caption config and all other elements in their
 * content. Each element that matched is rewritten and saved on its own, and the result gives the
 * number of changed elements.
 */
package com.zensario.system.command;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class OptimizeDocCommand extends Command {
	// Matches anchor tags that contain nothing but whitespace.
	private final String aTagRegex = "<a[^>]+>\\s*</a>";
	private final Pattern aTagPattern = Pattern.compile(aTagRegex);

	@Override
	public final String getCommandNames() {
		return "optimize-doc";
	}

	@Override
	public final void execute(final CommandLine commandLine) {
		final var bookId = commandLine.getOption("b");
		if (StringUtils.isBlank(bookId)) {
			commandLine.setError(I18n.translateWithArgs("console.option_required", "-b"));
			return;
		}
		final var book = BookUtils.findBookById(bookId);
		if (book == null) {
			commandLine.setError("Book not found");
			return;
		}
		int count = 0;
		for (final var chapter : book.getChapters()) {
			for (final var element : chapter.getElements()) {
				// Object elements are never inspected or changed.
				if (element.isObject()) continue;
				final String content;
				if (element.isImage()) {
					content = element.getConfigString("caption", null);
				} else {
					content = element.getContent();
				}
				final boolean changed;
				final Matcher matcher;
				// find() only decides whether to rewrite, and replaceAll with the same regex then
				// removes every match, so "x<a href='y'> </a>z" becomes "xz". A bare "<a></a>" is
				// not matched, because [^>]+ needs at least one character.
				if (StringUtils.isNotBlank(content) && (matcher = this.aTagPattern.matcher(content)).find()) {
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					if (element.isImage()) {
						element.setConfig("caption", content.replaceAll(this.aTagRegex, ""));
					} else {
						element.setContent(content.replaceAll(this.aTagRegex, ""));
					}
					// The element is saved after its content or caption changes.
					element.save();
					// The count goes up once per element, not once per anchor removed.
					count++;
				}
			}
		}
		commandLine.setResult(count + " changed.");
	}
}
