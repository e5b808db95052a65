package com.zensario.pdf.component;

import com.zensario.pdf.syntax.document.Page2;

/**
 * Forces a page break by registering the current page's numbered check object with the content
 * stream.
 */
public final class PageBreakElement extends ContentComponent {
    @Override
    public final void placeIn(float xStart) {
        Page2 page = this.layout.getPage();
        this.layout.getDocument().getContentStream().addObject(page.checkNumbered());
    }
}
