package com.zensario.epub.css;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.epub.content.ChapterFileNamer;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation entries of an EPUB: one per chapter in book order; the chapters that follow a
 * part (up to the next part, back matter or appendix) are nested under it.
 */
final class NavigationEntries {

	final String title;
	final String href;
	final List<NavigationEntries> children = new ArrayList<>();

	private NavigationEntries(String title, String href) {
		this.title = title;
		this.href = href;
	}

	static List<NavigationEntries> build(ChapterFileNamer chapterFiles) {
		List<NavigationEntries> roots = new ArrayList<>();
		NavigationEntries part = null;
		for (Chapter chapter : chapterFiles.getChapters()) {
			NavigationEntries entry = new NavigationEntries(chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD),
					chapterFiles.fileNameOf(chapter) + ".xhtml");
			// A part opens a group. Following chapters nest under it until front matter, back
			// matter or another part appears. Front and back matter close the group, so later
			// chapters stand at the top level again.
			if (chapter.isPart()) {
				part = entry;
				roots.add(entry);
			} else if (part != null && !chapter.isBackMatter() && !chapter.isFrontMatter()) {
				part.children.add(entry);
			} else {
				part = null;
				roots.add(entry);
			}
		}
		return roots;
	}
}
