/*
 * Pairs one sample index line with its style name; isSubentry checks for "index_subentry".
 */
package com.zensario.pdf.preview;

final class IndexEntry {

	final String text;
	final String style;

	IndexEntry(final String text, final String style) {
		this.text = text;
		this.style = style;
	}

	final boolean isSubentry() {
		return style.equals("index_subentry");
	}
}
