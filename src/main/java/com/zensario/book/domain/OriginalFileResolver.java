package com.zensario.book.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.model.AccessControlHelper;

import org.apache.commons.lang3.StringUtils;

public final class OriginalFileResolver extends ChapterResourceResolver {
	/**
	 * Returns the file name only when caching is disabled for the name, the chapter is accessible,
	 * and the file is granted to the book.
	 */
	public final String resolveFileName(String name) {
		if (!ResponseCache.isCacheDisabled(name)) {
			return null;
		}

		Chapter chapter = findChapter(name);
		if (chapter == null) {
			return null;
		}
		if (isChapterAccessible(chapter)) {
			String fileName;
			int last = name.lastIndexOf("_");
			if (last != -1) {
				// The file name is the text after the last underscore, or the whole name if there
				// is none.
				fileName = name.substring(last + 1);
			} else {
				fileName = name;
			}

			// When the last underscore is not at index 16 and another underscore precedes it, the
			// text between the first and last underscore is looked up as the chapter instead.
			if (last != 16 && name.indexOf("_") < last) {
				String id = name.substring(name.indexOf("_") + 1, last);
				chapter = findChapter(id);
				if (chapter == null) {
					return null;
				}
			}
			// Resolve to the original chapter when ORIGINAL_ID is set
			Chapter emulator = chapter;
			String originalId = chapter.getConfigString("ORIGINAL_ID", null);
			if (StringUtils.isNotBlank(originalId)) {
				emulator = Chapter.findById(originalId);
			}
			if (AccessControlHelper.hasAccessBetween(fileName, emulator.getBookId(), AccessControlType.BOOK_FILE)) {
				return fileName;
			}
		}
		return null;
	}
}
