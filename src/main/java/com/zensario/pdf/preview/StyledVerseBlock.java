/*
 * Draws three verses. The middle one uses the style named by the constructor's label, and the
 * outer two use "normal". Both spacing calls pass "normal" on each side, never the label style.
 * The label is stored at construction and read only when drawing.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

public final class StyledVerseBlock extends ThemePreviewPanel {

	private static final long serialVersionUID = 3409452192410029550L;

	private final String label;

	public StyledVerseBlock(final String label) {
		this.label = label;
	}

	@Override
	protected final void drawSamples(
			final Graphics2D canvas) {
		applyNegativeMargin("normal");
		drawLabel(canvas, LocalizedPoemText
				.getVerseOne(getTextLocale()), "normal");
		advanceByMax("normal", "normal");
		drawLabel(canvas, LocalizedPoemText
				.getVerseTwo(getTextLocale()), label);
		advanceByMax("normal", "normal");
		drawLabel(canvas, LocalizedPoemText
				.getYearningVerse(getTextLocale()), "normal");
	}
}
