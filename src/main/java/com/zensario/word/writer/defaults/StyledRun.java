/*
 * Splits inline HTML into runs of plain text, each flagged as superscript, inline code or neither.
 * split walks the MARK matches from left to right and hands the text between matches, and each
 * match body, to add. add strips any tags left, decodes entities and drops pieces that end up
 * empty, so the runs keep source order.
 */
package com.zensario.word.writer.defaults;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A piece of inline text with its run flags. split cuts HTML-marked text (sup and code tags) into
 * runs; other tags are dropped and entities decoded.
 */
public final class StyledRun {

	/**
	 * Group 1 is the tag name, and \1 makes the closing tag repeat it; matching ignores case, so
	 * <SUP>2</sup> matches, and DOTALL lets a body span line breaks.
	 */
	private static final Pattern MARK = Pattern.compile("<(sup|code)\\b[^>]*>(.*?)</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final String text;
	private final boolean superscript;
	private final boolean inlineCode;

	private StyledRun(String text, boolean superscript, boolean inlineCode) {
		this.text = text;
		this.superscript = superscript;
		this.inlineCode = inlineCode;
	}

	public String text() {
		return text;
	}

	public boolean isSuperscript() {
		return superscript;
	}

	public boolean isInlineCode() {
		return inlineCode;
	}

	public static List<StyledRun> split(String html) {
		List<StyledRun> runs = new ArrayList<>();
		if (html == null) {
			return runs;
		}
		Matcher m = MARK.matcher(html);
		int last = 0;
		while (m.find()) {
			add(runs, html.substring(last, m.start()), false, false);
			// Only sup sets superscript, so every other match, which MARK limits to code, becomes
			// inline code.
			boolean sup = m.group(1).equalsIgnoreCase("sup");
			add(runs, m.group(2), sup, !sup);
			last = m.end();
		}
		add(runs, html.substring(last), false, false);
		return runs;
	}

	private static void add(List<StyledRun> runs, String html, boolean superscript, boolean inlineCode) {
		String text = StringEscapeUtils.unescapeHtml4(html.replaceAll("<[^>]+>", ""));
		if (!text.isEmpty()) {
			runs.add(new StyledRun(text, superscript, inlineCode));
		}
	}
}
