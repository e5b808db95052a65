package com.zensario.book.domain;

import com.zensario.book.BookUtils;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Protects {@code <br>} tags inside {@code <cite>} elements from being
 * mangled by style transformations.
 * <p>
 * Usage: pass a transformation function that is applied to the HTML
 * with all {@code <br>} found inside {@code <cite>} temporarily replaced.
 */
public final class CiteBreakProtector {

	private static final Pattern citePattern = Pattern.compile(
			"<cite[^>]*>[\\s\\S]*?</cite>",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern brPattern = Pattern.compile(
			"<br\\s*/?>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Applies style transformations to HTML while protecting {@code <br>}
	 * tags that are inside {@code <cite>} elements.
	 *
	 * @param html the HTML to transform (e.g. chapter content)
	 * @param style the style type to apply
	 * @return the transformed HTML with cite break protection
	 */
	public static String applyStyle(String html, StyleType style) {
		return transformKeepingBreaks(html, content -> {
			return BookUtils.formatForStyle(content, style);
		});
	}

	/**
	 * Transforms HTML in a pipeline where {@code <br>} tags inside
	 * {@code <cite>} elements are protected during the transformation.
	 *
	 * @param html the HTML to transform (e.g. chapter content)
	 * @param transform the transformation function to apply
	 * @return the transformed HTML with cite break protection
	 */
	public static String transformKeepingBreaks(String html,
			Function<String, String> transform) {
		List<String> breaks = new ArrayList<>();

		// Replace <br> inside <cite> with placeholders
		StringBuffer sb = new StringBuffer();
		Matcher citeMatcher = citePattern.matcher(html);
		while (citeMatcher.find()) {
			String citeContent = citeMatcher.group();
			StringBuffer citeSb = new StringBuffer();
			Matcher brMatcher = brPattern.matcher(citeContent);
			while (brMatcher.find()) {
				breaks.add(brMatcher.group());
				brMatcher.appendReplacement(citeSb,
						Matcher.quoteReplacement("\u0001BR_" + (breaks.size() - 1) + "\u0001"));
			}
			brMatcher.appendTail(citeSb);
			citeMatcher.appendReplacement(sb, Matcher.quoteReplacement(citeSb.toString()));
		}
		citeMatcher.appendTail(sb);

		// Apply transformation
		String transformed = transform.apply(sb.toString());

		// Restore <br> inside <cite>
		for (int i = 0; i < breaks.size(); i++) {
			transformed = transformed.replace("\u0001BR_" + i + "\u0001", breaks.get(i));
		}

		return transformed;
	}
}
