/*
 * Draws a left border as one vertical stroke. prepare caches the item height and the "border_left"
 * side, and draw runs from the item's top-left point straight down by that height, so prepare must
 * run first.
 */
package com.zensario.pdf.component.header;

import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.BorderSide;

final class BorderLeftElement extends LayoutItem {
    private float height;
    private BorderSide border;

    @Override
    final void prepare() {
        height = getHeight();
        border = getBorder("border_left");
    }

    @Override
    final void draw(Page page) {
        final float left = getLeft();
        final float top = getTop();
        page.getContentsStroke().drawBorder(left, top, left, top - height, border);
    }
}
