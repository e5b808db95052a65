/*
 * Draws two normal verses separated by a gap. The gap is the largest of the normal style's top and
 * bottom margins and the "space" style's height, passed through toPixels; for example 6, 12 and 8
 * points give 12.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

public final class SpaceBlock extends ThemePreviewPanel {

	private static final long serialVersionUID = -9152609545097337383L;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		applyNegativeMargin("normal");
		drawLabel(canvas, LocalizedPoemText
				.getVerseOne(getTextLocale()), "normal");
		final float spaceCursorY = Math.max(Math.max(getStyle("normal")
				.getMarginTop(), getStyle("space").getHeight()), getStyle(
				"normal").getMarginBottom());
		super.cursorY += toPixels(spaceCursorY);
		drawLabel(canvas, LocalizedPoemText
				.getYearningVerse(getTextLocale()), "normal");
	}
}
