/*
 * Previews the general style by drawing a title, a paragraph and a code sample in heading1, normal
 * and code styles whose text settings are replaced by the general style's. Each overlay copies
 * colour, alignment, line height, letter spacing and word spacing from general, so any change to
 * general shows on all three samples.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

/**
 * GeneralBlock draw general element.
 */
public final class GeneralBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = -5009142391347163499L;

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		final StyleOverlay title;
		final StyleOverlay textStyle;
		final StyleOverlay quoteStyle;
		final ComputedStyle general;

		applyNegativeMargin("heading1", "normal", "code");

		general = getStyle("general");
		title = new StyleOverlay(getStyle("heading1"));
		// The title is twice the general font size, for example 24 for a general size of 12.
		title.setFontSize(2 * general.getFontSize());
		title.setColor(general.getColor());
		title.setTextAlign(general.getTextAlign());
		title.setLineHeight(general.getLineHeight());
		title.setLetterSpacing(general.getLetterSpacing());
		title.setWordSpacing(general.getWordSpacing());

		drawLabelStyled(graphics, LocalizedPoemText.getTitle(getTextLocale()), title);

		textStyle = new StyleOverlay(getStyle("normal"));
		textStyle.setFontSize(general.getFontSize());
		textStyle.setColor(general.getColor());
		textStyle.setTextAlign(general.getTextAlign());
		textStyle.setLineHeight(general.getLineHeight());
		textStyle.setLetterSpacing(general.getLetterSpacing());
		textStyle.setWordSpacing(general.getWordSpacing());

		// Spacing is advanced between heading1 and normal, and later between normal and code,
		// before each following sample.
		advanceByMax("heading1", "normal");

		drawLabelStyled(graphics, LocalizedPoemText.getVerseOne(getTextLocale()), textStyle);

		quoteStyle = new StyleOverlay(getStyle("code"));
		quoteStyle.setFontSize(general.getFontSize());
		quoteStyle.setColor(general.getColor());
		// Code stays left aligned whatever alignment general sets.
		quoteStyle.setTextAlign("left");
		quoteStyle.setLineHeight(general.getLineHeight());
		quoteStyle.setLetterSpacing(general.getLetterSpacing());
		quoteStyle.setWordSpacing(general.getWordSpacing());

		advanceByMax("normal", "code");

		drawLabelStyled(graphics, LocalizedPoemText.getSampleSource(), quoteStyle);
	}
}
