/*
 * Draws the rule that opens the footnote area, using the footnote style's border, width fraction
 * and margins. loadStyle must run first, since getTotalHeight and the drawn position use the
 * margins it loads.
 */
package com.zensario.pdf.component.footnote;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.theme.BorderSide;

final class FootnoteSeparator {
	private final DocumentFlow page;

	private final PageArea context;
	private BorderSide style;
	private float gap;
	private float bottomGap;

	FootnoteSeparator(DocumentFlow page) {
		this.page = page;
		this.context = page.getPageContext();
	}

	final void loadStyle() {
		var styleCtx = this.page.findFont("footnote");
		this.style = styleCtx.getBorder();
		this.gap = styleCtx.getMarginTop();
		this.bottomGap = styleCtx.getMarginBottom();
	}

	final void drawSeparator() {
		var styleCtx = this.page.findFont("footnote");
		// Width is a fraction of content width; example: 0.3 of 500 gives a 150-wide rule.
		float width = this.context.getContentWidth() * styleCtx.getWidth();
		float x = this.context.getAlignedPosition(this.page.getPage(), styleCtx, width);

		float rightBound = x + width;
		float position = this.page.getCurrentY() - this.gap;
		this.page.getCursorMetrics()
			.drawBorder(x, position, rightBound, position, this.style);

		// Moves down by both margins, so footnote lines start below the rule's bottom margin.
		this.page.moveBy(0.0F, -this.getTotalHeight());
	}

	final float getTotalHeight() {
		return this.gap + this.bottomGap;
	}
}
