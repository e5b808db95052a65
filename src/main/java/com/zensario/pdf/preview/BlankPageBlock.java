/*
 * Draws the blank-page style's label, if it has one, halfway down the panel and centred on a
 * 500-point page width.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;

import java.awt.Graphics2D;

import org.apache.commons.lang3.StringUtils;

/**
 * BlankPageBlock draw blank page element.
 */
public final class BlankPageBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = -6382649942183495686L;

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		final ComputedStyle style;
		String label;

		cursorY += getHeight() / 2.0F;
		style = getStyle("blank_page");
		if (StringUtils.isNotBlank(label = style.getLabel())) {
			final float pageWidth;
			float width;

			pageWidth = 500;
			width = style.measureText(label);
			// 500 becomes about 666.7 at 96/72. A label measuring 100 therefore starts at (666.7 -
			// 100) / 2, about 283.3.
			width = (pageWidth * 96.0F / 72.0F - width) / 2;
			setCursorX(width);
			drawLabel(graphics, label, "blank_page");
		}
	}
}
