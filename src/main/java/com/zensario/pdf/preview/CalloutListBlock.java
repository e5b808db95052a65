/*
 * Previews a callout list between two paragraphs of normal text. The list has two items, each a
 * numbered callout span followed by an author bio, and vertical spacing is advanced between each
 * pair of neighbouring styles.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

/**
 * CalloutListBlock draw callout list element.
 */
public final class CalloutListBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = 5336975472491837179L;

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		String[] quotes;

		applyNegativeMargin("normal", "callout_list", "callout_list1");

		drawLabel(graphics, LocalizedPoemText.getVerseOne(getTextLocale()), "normal");

		advanceByMax("normal", "callout_list");

		// callout list
		quotes = LocalizedPoemText.getAuthorBios(getTextLocale());
		// Uses bios 1 and 3, so the bio array must hold at least four entries.
		drawLabel(graphics, "<span class=\"callout\">1</span>" + quotes[1], "callout_list1");

		advanceByMax("callout_list1", "callout_list1");

		drawLabel(graphics, "<span class=\"callout\">2</span>" + quotes[3], "callout_list1");

		advanceByMax("callout_list", "normal");

		drawLabel(graphics, LocalizedPoemText.getYearningVerse(getTextLocale()), "normal");
	}
}
