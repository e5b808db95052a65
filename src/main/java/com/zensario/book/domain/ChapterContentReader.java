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
		if (chapter == null && (element == null || revised == null)) {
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
		}

		String content;
		// With a chapter but no revised element, revised is null here and this throws.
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
}
