package com.zensario.book.domain;

/**
 * Resolves reference-based title, subtitle, and author on reference chapters by copying values
 * from the actual referenced chapter when the 'ref' placeholder is detected.
 */
public final class ReferenceResolver {

	/**
	 * Copies title, subtitle or author from the actual chapter into referenceChapter only where
	 * chapter holds the "${ref}" placeholder.
	 */
	public static void resolveReferences(Chapter chapter, Chapter referenceChapter) {
		if (!chapter.hasReference()) return;

		if ("${ref}".equals(chapter.getTitle())) {
			Chapter c = chapter.getActualChapter();
			// A missing actual chapter stops all later fields too, not just this one.
			if (c == null) return;
			referenceChapter.setTitle(c.getTitle());
		}
		if ("${ref}".equals(chapter.getSubtitle())) {
			Chapter c = chapter.getActualChapter();
			if (c == null) return;
			referenceChapter.setSubtitle(c.getSubtitle());
		}
		if ("${ref}".equals(chapter.getAuthor())) {
			Chapter c = chapter.getActualChapter();
			if (c ==  null) return;
			referenceChapter.setAuthor(c.getAuthor());
		}
	} 
}
