/*
 * Builds anchor targets for chapter elements by joining the chapter's file name from the shared
 * ChapterFileNamer with an "r_" fragment made from the element's context id, for example
 * "chapter_03.xhtml#r_42".
 */
package com.zensario.epub.content;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.index.AnchorTarget;
import com.zensario.book.index.LocationFactory;

public final class ChapterElementIndex extends LocationFactory {
	
	private final ChapterFileNamer namer;
	
	public ChapterElementIndex(ChapterFileNamer namer) {
		this.namer = namer;
	}
	
	@Override
	public AnchorTarget createTarget(Chapter chapter, ChapterElement element) {
		String fileName = namer.fileNameOf(chapter);
		return new AnchorTarget(fileName + ".xhtml#r_" + element.getContextId());
	}
}
