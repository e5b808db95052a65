/*
 * Strips chapter numbers from a theme in place and returns the same object, or null for a null
 * theme. The chapter title loses its numbering format and gets list style none. Headings 1 to 5
 * and the image and table captions lose the ${chapter_n} placeholder from their numbering formats.
 */
package com.zensario.theme;

import com.zensario.theme.numbering.NumberStyle;

public final class ChapterNumberingRemover {

	public final Theme removeChapterNumbering(Theme theme) {
		if(theme == null) {
			return null;
		}

		// No null check follows, so the theme must define a chapter title style.
		Style chapterTitle = theme.getStyle(StyleType.CHAPTER_TITLE.toString().toLowerCase());
		chapterTitle.removeProperty(PropertyType.NUMBERING_FORMAT);

		CssProperty listStyleType = chapterTitle.getProperty(PropertyType.LIST_STYLE_TYPE);
		if (listStyleType != null) {
			listStyleType.setValue(NumberStyle.NONE.toString());
		}

		Style titleStyle;
		CssProperty number;
		String numbering;
		int begin, end;

		StyleType[] styleTypes = { StyleType.HEADING1, StyleType.HEADING2, StyleType.HEADING3, StyleType.HEADING4,
				StyleType.HEADING5, StyleType.IMAGE_CAPTION, StyleType.TABLE_CAPTION };
		for (int i = 0, n = styleTypes.length; i < n; i++) {
			titleStyle = theme.getStyleByType(styleTypes[i]);

			number = titleStyle.getProperty(PropertyType.NUMBERING_FORMAT);
			if (number != null) {
				numbering = titleStyle.getNumberingFormat();
				if (numbering == null) {
					continue;
				}

				// Cuts from the placeholder up to the next "$", so the separator after it goes
				// too: "${chapter_n}.${n}" becomes "${n}". If no later "$" exists, the format
				// stays unchanged.
				begin = numbering.indexOf("${chapter_n}");
				if (begin != -1) {
					end = numbering.indexOf("$", begin + 1);
					if (end > 0) {
						if (begin > 0) {
							number.setValue(numbering.substring(0, begin) + numbering.substring(end));
						} else {
							number.setValue(numbering.substring(end));
						}
					}
				}
			}
		}

		return theme;
	}
}
