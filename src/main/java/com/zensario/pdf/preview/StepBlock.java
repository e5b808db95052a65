/*
 * Draws a step sample between two normal verses. The step label is a "step1_n" span holding the
 * fixed number 1, followed by the localized title. Spacing calls move from normal to the "step1"
 * style and back.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.html.LocalizedPoemText;

import java.awt.Graphics2D;

public final class StepBlock extends ThemePreviewPanel {

	private static final long serialVersionUID = -8092665874464899607L;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		applyNegativeMargin("normal", "step1");
		drawLabel(canvas, LocalizedPoemText.getVerseOne(getTextLocale()),
				"normal");
		advanceByMax("normal", "step1");
		drawLabel(canvas, "<span class=\"step1_n\">1</span>"
				+ LocalizedPoemText.getTitle(getTextLocale()), "step1");
		advanceByMax("step1", "normal");
		drawLabel(canvas, LocalizedPoemText
				.getYearningVerse(getTextLocale()), "normal");
	}
}
