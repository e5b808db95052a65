/*
 * Holds one sample table-of-contents line: its style type, its page text, and its title with an
 * optional number prefix joined by two spaces.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.StyleType;

import org.apache.commons.lang3.StringUtils;

final class TocEntry {
	final StyleType type;
	final String title;
	final String page;
	private String prefix;

	TocEntry(final StyleType type, final String prefix, final String title, final String page) {
		this.type = type;
		this.prefix = prefix;
		// A null or blank prefix leaves the title unchanged.
		if (StringUtils.isNotBlank(prefix)) {
			this.title = prefix + "  " + title;
		} else {
			this.title = title;
		}
		this.page = page;
	}
}
