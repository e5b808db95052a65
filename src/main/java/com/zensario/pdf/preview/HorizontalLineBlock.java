/*
 * Previews a horizontal rule between two normal paragraphs, and drawLine is reused by subclasses
 * to draw a styled line at the current vertical cursor. The style's width is a fraction of a
 * 500-point line converted at 96/72, and the alignment decides where a shorter line sits.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.BorderSide;
import com.zensario.theme.html.LocalizedPoemText;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * HorizontalLineBlock draw horizontal line element.
 */
public class HorizontalLineBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = -6594912543203501301L;

	@Override
	protected void drawSamples(final Graphics2D graphics) {
		applyNegativeMargin("normal");

		drawLabel(graphics, LocalizedPoemText.getVerseOne(getTextLocale()), "normal");

		advanceByMax("normal", "horizontal_line");

		drawLine(graphics, "horizontal_line");

		advanceByMax("horizontal_line", "normal");

		drawLabel(graphics, LocalizedPoemText.getYearningVerse(getTextLocale()), "normal");
	}

	protected final void drawLine(final Graphics2D graphics, final String styleName) {
		final ComputedStyle style;
		final BorderSide border;
		final Line2D.Float line;

		style = getStyle(styleName);
		line = new Line2D.Float();
		line.y1 = cursorY;
		line.y2 = cursorY;

		final float width;
		final float fullW = 500;
		final float w;
		float cX;

		width = style.getWidth();
		// A width of 0.5 gives 500 * 96 / 72 * 0.5, about 333.3.
		w = fullW * 96.0F / 72.0F * width;
		cX = getCursorX();
		if (width != 1.0f) {
			final String textAlign;

			textAlign = style.getTextAlign();
			if ("center".equals(textAlign)) {
				// A centred line starts about 166.7 right of the cursor and ends about 500 right
				// of it. A right-aligned line ends about 666.7 right of the cursor.
				cX += (fullW * 96.0F / 72.0F - w) / 2;
				line.x1 = cX;
				line.x2 = line.x1 + w;
			} else if ("right".equals(textAlign)) {
				line.x2 = cX + fullW * 96.0F / 72.0F;
				line.x1 = line.x2 - w;
			} else {
				line.x1 = cX;
				line.x2 = cX + w;
			}
		} else {
			line.x1 = cX;
			line.x2 = cX + w;
		}
		border = style.getBorder();
		// Nothing is drawn for an invisible border. The stroke is at least 1 and is restored
		// afterwards, but the colour is not.
		if (border.isVisible()) {
			Stroke oldStroke;

			oldStroke = graphics.getStroke();
			graphics.setStroke(new BasicStroke(Math.max(1.0f, border.getWidth())));
			graphics.setColor(border.getColor());
			graphics.draw(line);
			graphics.setStroke(oldStroke);
		}
	}
}
