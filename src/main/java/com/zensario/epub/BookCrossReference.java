/*
 * Indexes one book's linkable ids and the reference links in its content, so that a library-wide
 * export can turn links that leave the book into script entries. collectTargets must run before
 * collectLinks, because a link is kept as pending only when it is not already one of the book's
 * own targets. writeScript then asks the manager to resolve each pending link against every
 * registered book.
 */
package com.zensario.epub;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

final class BookCrossReference {
	private final String bookHref;
	final BookHolder bookHolder;
	private final Map<String, CrossReferenceTarget> targets = new HashMap();
	private final Set<String> pendingLinks = new HashSet();

	BookCrossReference(BookHolder bookHolder) {
		bookHref = bookHolder.getFilePath();
		this.bookHolder = bookHolder;
	}

	/**
	 * Looks the link up only among this book's own targets. A BOOK target yields the bare file
	 * path; any other type appends its anchor, e.g. path "a.html" and anchor "c7" give {href:
	 * "a.html#c7"}. Returns null when the id is unknown here.
	 */
	final String resolve(String link) {
		if (targets.containsKey(link)) {
			CrossReferenceTarget target = (CrossReferenceTarget) targets.get(link);
			return target.type == LibraryHtmlCrossReferenceManager.RefType.BOOK ? String.format("{href: \"%s\"}", bookHref) : String.format("{href: \"%s#%s\"}", bookHref, target.anchor);
		} else {
			return null;
		}
	}

	final void writeScript(LibraryHtmlCrossReferenceManager manager, File refDirectory) throws IOException {
		String sourceId = bookHolder.getSourceId();
		File sourceFile = new File(refDirectory, String.format("html_cross_reference_%s.js", sourceId));
		// Appending an empty string creates the script file even when no link resolves.
		FileUtils.write(sourceFile, "", StandardCharsets.UTF_8, true);

		for (String link : pendingLinks) {
			// Links that no registered book knows get no script entry.
			String resolved = manager.findReference(link);
			if (resolved != null) {
				String path = String.format("/r/viewer/get_chapter/%s/%s", sourceId, link);
				FileUtils.write(sourceFile, String.format("Http.set('%s', %s);", path, resolved), StandardCharsets.UTF_8, true);
			}
		}

	}

	/**
	 * Registers the book id, then each chapter and each non-object element under both its own id
	 * and its context id; a repeated id overwrites the earlier target.
	 */
	final void collectTargets() {
		addTarget(bookHolder.getBook().getId(), LibraryHtmlCrossReferenceManager.RefType.BOOK);

		for (Chapter chapter : bookHolder.getChapters()) {
			addTarget(chapter.getId(), LibraryHtmlCrossReferenceManager.RefType.CHAPTER);
			addTarget(chapter.getContextId(), LibraryHtmlCrossReferenceManager.RefType.CHAPTER);

			for (ChapterElement element : bookHolder.getChapterElements(chapter)) {
				if (!element.isObject()) {
					addTarget(element.getId(), LibraryHtmlCrossReferenceManager.RefType.ELEMENT);
					addTarget(element.getContextId(), LibraryHtmlCrossReferenceManager.RefType.ELEMENT);
				}
			}
		}

	}

	final void collectLinks() {
		for (Chapter chapter : bookHolder.getChapters()) {
			for (ChapterElement element : bookHolder.getChapterElements(chapter)) {
				if (!element.isObject()) {
					String content = null;
					// Image elements contribute their caption unless omit_caption is set; other
					// elements contribute their content.
					if (element.isImage()) {
						content = element.getConfigBoolean("omit_caption", false) ? null : element.getConfigString("caption", null);
					} else {
						content = element.getContent();
					}

					if (content != null) {
						int linkIndex = content.indexOf("<a class=\"reference");

						while (linkIndex != -1) {
							linkIndex = content.indexOf("href=\"", linkIndex);
							if (linkIndex == -1) {
								break;
							}

							// skips the attribute prefix and the first character of its value
							int startIndex = linkIndex + 7;
							int endIndex = content.indexOf("\"", startIndex);
							if (endIndex == -1) {
								break;
							}

							String link = content.substring(startIndex, endIndex);
							// Links to this book's own targets need no script entry, and
							// duplicates collapse in the set.
							if (!targets.containsKey(link)) {
								pendingLinks.add(link);
							}

							// Resumes after the closing quote, so the next search finds the
							// following reference anchor.
							linkIndex = content.indexOf("<a class=\"reference", endIndex);
						}
					}
				}
			}
		}

	}

	private void addTarget(String id, LibraryHtmlCrossReferenceManager.RefType type) {
		targets.put(id, new CrossReferenceTarget(id, type));
	}
}
