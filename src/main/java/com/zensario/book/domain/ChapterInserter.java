package com.zensario.book.domain;

import com.zensario.book.imports.BookImporter;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserter responsible for inserting copies of chapters into a book at the correct positions.
 * Handles proper placement of front matter, main content, appendix, and back matter chapters,
 * and rewrites element references for inserted chapters.
 */
public final class ChapterInserter {

	private final Book book;

	private final List<Chapter> chapters;

	private final BookImporter importer;

	public ChapterInserter(Book book) {
		this.book = book;
		// The book's own list is mutated in place, then set back.
		this.chapters = book.getChapters();
		this.importer = new BookImporter();
	}

	public final void insertChapters(String[] chapterIds, boolean modifyTitle) {
		if (chapterIds == null) return;

		List<Chapter> list = new ArrayList<>();
		for (String id : chapterIds){
			Chapter c = ModelQueries.findById(Chapter.class, id);
			if (c != null) {
				// Unknown ids are skipped. Copies are made first so that one importer collects all
				// id mappings before references are rewritten.
				list.add(c.copyChapter(book, modifyTitle, importer));
			}
		}

		for (Chapter c : list) {
			if (!c.hasReference()) {
				importer.rewriteChapter(c);
			}
			
			boolean inserted = false;
			int size = chapters.size();			
			// A front matter chapter goes before the first main or back matter, a main chapter
			// before the first back matter, and an appendix before the first non-appendix back
			// matter; anything else is appended.
			for (int i = 0; i < size; i++) {
				Chapter toCompare = chapters.get(i);
				if ((c.isFrontMatter()) && (toCompare.isMain() || toCompare.isBackMatter())) {
					inserted = true;
					chapters.add(i, c);
					break;
				} else if (c.isMain() && toCompare.isBackMatter()) {
					inserted = true;
					chapters.add(i, c);
					break;
				} else if (c.isAppendix() && toCompare.isBackMatter() && !toCompare.isAppendix()) {
					inserted = true;
					chapters.add(i, c);
					break;
				}
			}
			if (!inserted) {
				chapters.add(c);
			}
		}

		// Must run after all copies exist, so references between inserted chapters resolve.
		importer.rewriteElementReferences();
		book.updateChapterOrder(chapters);
	}
}
