/*
 * Holds one chapter's hit count and whether it is the chapter the search started from.
 */
package com.zensario.book.editor;

import com.zensario.book.domain.Chapter;

final class ChapterMatch {
	final Chapter chapter;
	final int count;
	final boolean selected;

	ChapterMatch(Chapter chapter, int count, boolean selected) {
		this.chapter = chapter;
		this.count = count;
		this.selected = selected;
	}
}
