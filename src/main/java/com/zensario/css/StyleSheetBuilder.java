package com.zensario.css;

import com.zensario.book.page.WebPage;

/**
 * Accumulates CSS text for one output sheet.
 */
public final class StyleSheetBuilder {
	private final StringBuilder css = new StringBuilder();

	/***
	 * Append a css, separated from the previous content by a new line character
	 */
	final void append(String css) {
		// Null input is ignored, and nothing is inserted before the first piece.
		if(css == null) {
			return;
		}
		if(this.css.length() > 0) {
			this.css.append("\n");
		}
		this.css.append(css);
	}

	final void appendPage(WebPage page) {
		if(page == null) {
			return;
		}
		this.append(page.getCss());
	}
	
	public final String build() {
		return this.css.toString();
	}
}
