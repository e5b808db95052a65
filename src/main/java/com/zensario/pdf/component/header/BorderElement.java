/*
 * Draws a horizontal rule for one layout item. prepare() reads the rule's colour, width and style
 * from the item's border_top properties, and draw() strokes a line at the item's top across its
 * width.
 */
package com.zensario.pdf.component.header;

import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.BorderSide;

final class BorderElement extends LayoutItem {

    private float width;
    private BorderSide borderStyle;

    @Override
    final void prepare() {
        if (!getItem().isAlignToPage()) {
            width = getWidth();
        }
        borderStyle = getBorder("border_top");
    }

    @Override
    final void draw(final Page page) {

        final float startX = getLeftEdge(page);
        // Page-aligned items take the page area's content width at draw time; other items reuse
        // the width cached in prepare().
        final float width = getItem().isAlignToPage() ? getInnerWidth() : this.width;

        final float x0 = startX;
        final float y0 = getTop();
        final float x1 = startX + width;

        page.getContentsStroke().drawBorder(x0, y0, x1, y0, borderStyle);
    }
}
