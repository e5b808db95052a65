package com.zensario.pdf.component;

import com.zensario.pdf.syntax.document.Page;

/**
 * Forces a page break by registering the current page's numbered check object with the content
 * stream.
 */
public final class PageBreakElement extends ContentComponent {
    @Override
    public final void placeIn(float xStart) {
        Page page = this.layout.getPage();
        // A page that already holds content is closed; an empty one is used as the new page.
        if (!page.getContentsFlag()) {
            this.layout.takePage();
        }
    }
}
