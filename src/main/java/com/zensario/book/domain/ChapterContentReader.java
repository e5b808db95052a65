package com.zensario.book.domain;

import com.zensario.base.domain.Preference;

import org.apache.commons.lang3.StringUtils;

public final class ChapterContentReader extends SimpleElement {
	/**
	 * Returns the first line of the element's content at the given version, or null when the name,
	 * the element or the access check fails; -1 means the current version.
	 */
	public final String getContentLine(String name, int version) {
		if (StringUtils.isBlank(name)) {
			return null;
		}

		ChapterElement element, revised;
		Chapter chapter = null;
		int i = name.indexOf("_");
		// Without an underscore the whole name is the element id; when the cached element has
		// another version, a lookup by version is done.
		if (i == -1) {
			element = revised = ChapterElementHelper.findElementCached(name);
			if (element == null || (version != -1 && revised.getVersion() != version)) {
				element = revised = ChapterElementHelper.findElementInBook(name, version);
			}
		} else {
			// With an underscore, the part before the first underscore is the element or chapter,
			// and the part after the last is the revised element.
			String chapterId = name.substring(0, i);
			element = ChapterElementHelper.findElementCached(chapterId);
			revised = ChapterElementHelper.findElementCached(name.substring(name.lastIndexOf("_") + 1));
			if (element == null) {
				chapter = Chapter.findById(chapterId);
				if (chapter == null) {
					return null;
				}
			}
		}
		if (revised == null || (chapter == null && element == null)) {
			return null;
		}

		// Element access is tried first; chapter access applies only when the first part resolved
		// to a chapter.
		if (!Preference.DISABLE_IMAGE_ACCESS_CHECK.isTrue()) {
			if (!isElementAccessible(element)) {
				if (chapter == null || !isChapterAccessible(chapter)) {
					return null;
				}
			}
			// An inaccessible revised element must be reached from the first part through the
			// parts of the name: image references, includes or referencing chapters.
			if (revised != element && !isElementAccessible(revised) && !isNamedAlong(name.split("_"))) {
				return null;
			}
		}

		String content;
		// A revised element is always present here.
		if (version != -1 && revised.getVersion() != version) {
			content = ((ChapterElement) revised.getRevision(version)).getContent();
		} else {
			content = revised.getContent();
		}
		if (StringUtils.isBlank(content)) {
			return null;
		}
		return content.split("\n")[0];
	}

	/**
	 * Whether each part of the name names the next one: an image reference or include by its
	 * content ("<id>", "<id>_chapter", "<id>_section"), a referencing chapter by R_REF_CHAPTER_ID.
	 */
	private static boolean isNamedAlong(String[] parts) {
		for (int k = 0; k + 1 < parts.length; k++) {
			ChapterElement holder = ChapterElementHelper.findElementCached(parts[k]);
			String ref;
			if (holder != null) {
				ref = holder.getContent();
			} else {
				Chapter chapter = Chapter.findById(parts[k]);
				if (chapter == null) {
					return false;
				}
				ref = chapter.getStringAttribute("R_REF_CHAPTER_ID");
			}
			if (StringUtils.isBlank(ref)) {
				return false;
			}
			if (StringUtils.contains(ref, parts[k + 1])) {
				continue;
			}
			ChapterElement next = ChapterElementHelper.findElementCached(parts[k + 1]);
			Chapter owner = next != null ? next.getChapter() : null;
			if (owner == null || !isChapterNamed(ref, owner.getId())) {
				return false;
			}
		}
		return true;
	}

	/** The chapter itself, or a section (a heading) of it, is named. */
	private static boolean isChapterNamed(String ref, String chapterId) {
		if (StringUtils.contains(ref, chapterId)) {
			return true;
		}
		for (String text : ref.split(";")) {
			if (text.endsWith("_section")) {
				ChapterElement heading = ChapterElementHelper.findElementCached(text.replace("_section", ""));
				if (heading != null && heading.getChapter() != null && chapterId.equals(heading.getChapter().getId())) {
					return true;
				}
			}
		}
		return false;
	}
}
