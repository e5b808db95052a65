/*
 * Turns each ^ and ` into alternating opening and closing sup or code tags and copies every other
 * char unchanged, without escaping; null text gives null html.
 */
package com.zensario.base.tool.text;

final class MarkdownToHtml {
	private final String html;

	MarkdownToHtml(String text, boolean mdOnly) {
		if (text == null) {
			html = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		boolean sup = false;
		boolean code = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '^') {
				if (sup) {
					sb.append("</sup>");
				} else {
					sb.append("<sup>");
				}
				// Each marker flips its own flag, so "a^2^" becomes "a<sup>2</sup>".
				sup = sup ? false : true;
			} else if (c == '`') {
				if (code) {
					sb.append("</code>");
				} else {
					sb.append("<code>");
				}
				code = code ? false : true;
			} else {
				sb.append(c);
			}
		}
		html = sb.toString();
	}

	final String getHtml() {
		return html;
	}
}
