package com.zensario.book.domain;

import com.zensario.base.domain.Preference;

public final class ChapterImageResolver extends ChapterResourceResolver {
	/**
	 * Returns the part of the name after its last underscore
	 * @param name name
	 * @return the resource name, or null if no chapter is found for the name or the
	 * 			chapter is not accessible
	 */
	public final String getResourceName(String name) {
		// The chapter comes from the part before the first underscore.
		Chapter chapter = findChapter(name);
		if (chapter == null) {
			return null;
		}

		// Access checking can be turned off by preference.
		if (!Preference.DISABLE_IMAGE_ACCESS_CHECK.isTrue()) {
			if (!isChapterAccessible(chapter)) {
				return null;
			}
		}

		String newName = name;
		int last = name.lastIndexOf("_");
		if (last != -1) {
			newName = name.substring(last + 1);
		}
		return newName;
	}
}
