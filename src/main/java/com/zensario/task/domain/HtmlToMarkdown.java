/*
 * Converts an HTML fragment to Markdown with regular expressions. Line endings and br tags are
 * normalized first, then ol, ul, blockquote, pre, h1, h2 and p elements are rewritten in that
 * order, with each element's inner HTML flattened by stripHtml. The result goes through the
 * markdown package's converter, after which leftover tags are removed, blank lines are collapsed
 * and entities are unescaped.
 */
package com.zensario.task.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class HtmlToMarkdown {

	public final String toMarkdown(final String text) {
		// Null or whitespace-only input is returned as it came, not trimmed.
		if (StringUtils.isBlank(text)) {
			return text;
		}

		// Unifies line endings so later newline splits and blank-line collapsing see single
		// newline characters.
		String html = text.replace("\r\n", "\n");
		html = html.replaceAll("(?i)<br\\s*/?>", "\n");

		html = convertLists(html, "ol", true);
		html = convertLists(html, "ul", false);

		html = convertBlocks(html, "blockquote", true, false, "> ");
		html = convertBlocks(html, "pre", false, true, "");

		html = convertBlocks(html, "h1", false, false, "# ");
		html = convertBlocks(html, "h2", false, false, "## ");

		// Paragraphs go last because p tags inside lists, quotes and code blocks were already
		// removed there by stripHtml.
		html = convertBlocks(html, "p", false, false, "");

		String markdown = com.zensario.markdown.domain.HtmlToMarkdown.toMarkdown(html);

		markdown = markdown.replaceAll("(?is)<[^>]+>", "");
		// Every converted block ends in a blank line, so a run like a, four newlines, b shrinks to
		// a, blank line, b.
		markdown = markdown.replaceAll("\n{3,}", "\n\n");
		// Unescaping after tag removal keeps an escaped &lt;b&gt; as literal text instead of
		// having it stripped as a tag.
		markdown = StringEscapeUtils.unescapeHtml4(markdown);

		return markdown.trim();
	}

	/**
	 * Replaces each list element with one line per non-blank item and a trailing blank line. Blank
	 * items take no number, so an ol of A, blank, B gives 1. A and 2. B.
	 */
	private String convertLists(String html, String tag, boolean ordered) {
		Pattern listBlockPattern = Pattern.compile("(?is)<" + tag + "[^>]*>(.*?)</" + tag + ">");
		Matcher listBlockMatcher = listBlockPattern.matcher(html);
		StringBuffer buffer = new StringBuffer();

		while (listBlockMatcher.find()) {
			String listContent = listBlockMatcher.group(1);
			Pattern itemPattern = Pattern.compile("(?is)<li[^>]*>(.*?)</li>");
			Matcher itemMatcher = itemPattern.matcher(listContent);
			StringBuilder listBuilder = new StringBuilder();
			int index = 1;

			while (itemMatcher.find()) {
				String itemText = stripHtml(itemMatcher.group(1), false);

				if (!StringUtils.isBlank(itemText)) {
					if (listBuilder.length() > 0) {
						listBuilder.append("\n");
					}

					if (ordered) {
						listBuilder.append(index++).append(". ").append(itemText);
					} else {
						listBuilder.append("- ").append(itemText);
					}
				}
			}

			// quoteReplacement stops a $ or backslash in item text from being read as a group
			// reference.
			listBlockMatcher.appendReplacement(buffer, Matcher.quoteReplacement(listBuilder + "\n\n"));
		}

		listBlockMatcher.appendTail(buffer);

		return buffer.toString();
	}

	/**
	 * prefixPerLine puts prefix on every line of the content, codeBlock wraps the content in a ```
	 * fence, and otherwise prefix is added once. The first two modes keep the content's line
	 * breaks.
	 */
	private String convertBlocks(String html, String tag, boolean prefixPerLine, boolean codeBlock, String prefix) {
		Pattern pattern = Pattern.compile("(?is)<" + tag + "[^>]*>(.*?)</" + tag + ">");
		Matcher matcher = pattern.matcher(html);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {
			String raw = stripHtml(matcher.group(1), codeBlock || prefixPerLine);

			String replacement;

			if (prefixPerLine) {
				StringBuilder _builder = new StringBuilder();

				for (String line : raw.split("\n")) {
					if (_builder.length() > 0) {
						_builder.append("\n");
					}

					_builder.append(prefix).append(line);
				}

				replacement = _builder + "\n\n";
			} else if (codeBlock) {
				replacement = "```\n" + raw + "\n```\n\n";
			} else {
				replacement = prefix + raw + "\n\n";
			}

			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}

		matcher.appendTail(buffer);

		return buffer.toString();
	}

	/**
	 * Flattens inner HTML to text. A closing p becomes a newline or a space so adjacent paragraphs
	 * stay apart. Non-breaking spaces become plain spaces, and runs of spaces or tabs shrink to
	 * one.
	 */
	private static String stripHtml(String html, boolean preserveLineBreaks) {
		String normalized = html == null ? "" : html;
		normalized = normalized.replaceAll("(?is)</p\\s*>", preserveLineBreaks ? "\n" : " ");
		normalized = normalized.replaceAll("(?is)<p[^>]*>", "");
		normalized = normalized.replaceAll("(?is)<br\\s*/?>", "\n");

		String text = com.zensario.markdown.domain.HtmlToMarkdown.toMarkdown(normalized);

		text = text.replaceAll("(?is)<[^>]+>", "");
		text = text.replaceAll("\\u00A0|&nbsp;", " ");

		if (!preserveLineBreaks) {
			text = text.replace('\n', ' ');
		}

		return text.replaceAll("[ \\t]{2,}", " ").trim();
	}

}
