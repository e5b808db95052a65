/*
 * Parses one trimmed outline line into a level from 1 to 3, an ordered flag, an expanded flag, and
 * its text converted to basic HTML. The caller's ordered flag selects which marker family is the
 * default: a "#" prefix inside the unordered family, or "*" inside the ordered one, switches that
 * line to the other kind, while "+" markers keep the caller's kind.
 */
package com.zensario.outline;

import com.zensario.markdown.domain.InlineHtmlConverter;

import org.apache.commons.lang3.StringUtils;

final class OutlineLine {
	
	final int level;
	
	final boolean ordered;
	
	final boolean expanded;
	
	final String text;
	
	OutlineLine(int level, boolean ordered, boolean expanded, String text) {
		// Levels are clamped to 1..3, so 0 gives 1 and 5 gives 3.
		this.level = Math.max(1, Math.min(3, level));
		this.ordered = ordered;
		this.expanded = expanded;
		this.text = text;
	}
	
	//"#" 계열 마커는 ordered, "*" 계열은 unordered, "+"는 expanded 항목을 뜻한다
	static OutlineLine parse(String line, boolean ordered) {
		// A null line becomes empty and ends as a level-1 line with empty text.
		final String str = StringUtils.trimToEmpty(line);
		if (ordered) {
			if (str.startsWith("##+ ")) {
				return new OutlineLine(3, true, true, InlineHtmlConverter.toBasicHtml(str.substring(4)));
			}
			if (str.startsWith("#+ ")) {
				return new OutlineLine(2, true, true, InlineHtmlConverter.toBasicHtml(str.substring(3)));
			}
			if (str.startsWith("+ ")) {
				return new OutlineLine(1, true, true, InlineHtmlConverter.toBasicHtml(str.substring(2)));
			}
			// Example: with ordered true, "##* Item" gives level 3, unordered, not expanded, text
			// "Item".
			if (str.startsWith("##* ")) {
				return new OutlineLine(3, false, false, InlineHtmlConverter.toBasicHtml(str.substring(4)));
			}
			if (str.startsWith("#* ")) {
				return new OutlineLine(2, false, false, InlineHtmlConverter.toBasicHtml(str.substring(3)));
			}
			if (str.startsWith("### ")) {
				return new OutlineLine(3, true, false, InlineHtmlConverter.toBasicHtml(str.substring(4)));
			}
			if (str.startsWith("## ")) {
				return new OutlineLine(2, true, false, InlineHtmlConverter.toBasicHtml(str.substring(3)));
			}
			if (str.startsWith("# ")) {
				return new OutlineLine(1, true, false, InlineHtmlConverter.toBasicHtml(str.substring(2)));
			}
		} else {
			if (str.startsWith("**+ ")) {
				return new OutlineLine(3, false, true, InlineHtmlConverter.toBasicHtml(str.substring(4)));
			}
			if (str.startsWith("*+ ")) {
				return new OutlineLine(2, false, true, InlineHtmlConverter.toBasicHtml(str.substring(3)));
			}
			if (str.startsWith("+ ")) {
				return new OutlineLine(1, false, true, InlineHtmlConverter.toBasicHtml(str.substring(2)));
			}
			if (str.startsWith("**# ")) {
				return new OutlineLine(3, true, false, InlineHtmlConverter.toBasicHtml(str.substring(4)));
			}
			if (str.startsWith("*# ")) {
				return new OutlineLine(2, true, false, InlineHtmlConverter.toBasicHtml(str.substring(3)));
			}
			if (str.startsWith("*** ")) {
				return new OutlineLine(3, false, false, InlineHtmlConverter.toBasicHtml(str.substring(4)));
			}
			if (str.startsWith("** ")) {
				return new OutlineLine(2, false, false, InlineHtmlConverter.toBasicHtml(str.substring(3)));
			}
			if (str.startsWith("* ")) {
				return new OutlineLine(1, false, false, InlineHtmlConverter.toBasicHtml(str.substring(2)));
			}
		}
		// No marker matched, including a marker with no space after it: the whole trimmed line,
		// marker included, is converted as text at level 1, not expanded, keeping the caller's
		// ordered flag.
		return new OutlineLine(1, ordered, false, InlineHtmlConverter.toBasicHtml(str));
	}

}
