/*
 * Starts a section when its page type is a first page: it moves to a new page when needed, can
 * skip an even page, tags the page with the type and, when the page area asks for it, sets the pen
 * to the content start plus the following element's space-before.
 */
package com.zensario.pdf.component;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.component.text.OutlineEntry;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.document.PageType;

public final class PageStartElement extends ContentComponent {
    private final PageType pageType;
    private final boolean suppressBlankPage;

    public PageStartElement(PageType pageType, boolean suppressBlankPage) {
        this.pageType = pageType;
        this.suppressBlankPage = suppressBlankPage;
    }

    @Override
    public final void placeIn(float xStart) {
        Page page = this.layout.getPage();
        if (this.pageType.isFirstPage()) {
            // A new page is taken when the contents flag is false or the page is already a part
            // first page.
            if (!page.getContentsFlag() || page.getPageType() == PageType.PART_FIRST_PAGE) {
                page = this.layout.takePage();
            }
            // An even page is marked blank and skipped, so the section starts on the page after
            // it.
            if (this.suppressBlankPage && page.isEvenPage()) {
                page.setPageType(PageType.BLANK_PAGE);
                page = this.layout.takePage();
            }
            page.setPageType(this.pageType);
            PageArea pageContext = this.layout.getPageContext();
            if (pageContext.hasStartContentHere()) {
                this.layout.setCurrentY(pageContext.getContentStartY());
                // Skip a title and a page break to find the element whose spacing is applied here
                ContentComponent nextElement = getNext();
                if (nextElement instanceof OutlineEntry && ((OutlineEntry) nextElement).isTitleLevel()) {
                    nextElement = nextElement.getNext();
                }
                if (nextElement instanceof PageBreakElement) {
                    nextElement = nextElement.getNext();
                }
                float advanceTop = 0.0f;
                if (nextElement != null) {
                    // With no following element the pen stays at the content start.
                    advanceTop = nextElement.getSpaceBefore();
                }
                // Only positive spacing moves the pen.
                if (advanceTop > 0.0f) {
                    this.layout.moveBy(0.0f, advanceTop);
                }
            }
        }
    }
}
