/*
 * Maps a resource name to its chapter using the text before the first underscore, e.g. "abc" from
 * "abc_img". An element with that id yields its chapter; otherwise a chapter with that id is
 * looked up. A blank name gives null.
 */
package com.zensario.book.domain;

import org.apache.commons.lang3.StringUtils;

public abstract class ChapterResourceResolver extends SimpleElement {
	protected static Chapter findChapter(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}

		String key = name;
		int first = name.indexOf("_");
		if (first != -1) {
			key = key.substring(0, first);
		}
		ChapterElement element = ChapterElementHelper.findElementCached(key);
		Chapter chapter;
		if (element == null) {
			chapter = Chapter.findById(key);
		} else {
			chapter = element.getChapter();
		}
		return chapter;
	}
}
