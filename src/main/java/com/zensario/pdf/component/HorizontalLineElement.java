/*
 * Draws a horizontal rule at the pen's current Y using the horizontal_line style's spacing, width
 * fraction, alignment and border.
 */
package com.zensario.pdf.component;

import com.zensario.pdf.style.ComputedStyle;

public final class HorizontalLineElement extends ContentComponent {
    public HorizontalLineElement() {
    }

    @Override
    protected final void init() {
        setStyle(lookupStyle("horizontal_line"));
    }

    @Override
    protected final void layoutContent(float xStart) {
        applyStyleSpacing();
        ComputedStyle style = getStyle();
        // The style width scales the argument, e.g. 0.5 of 500 gives a rule 250 wide.
        float width = xStart * style.getWidth();
        float startX = this.layout.getPageContext().getAlignedPosition(this.layout.getPage(), style, width);
        float endX = startX + width;
        float currentY = this.layout.getCurrentY();
        this.layout.getCursorMetrics().drawBorder(startX, currentY, endX, currentY, style.getBorder());
    }
}
