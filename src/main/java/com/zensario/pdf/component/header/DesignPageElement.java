/*
 * Renders a list of layout items onto a page of its own while content is being laid out. The items
 * are either parsed from a chapter's content or passed in together with an optional background
 * colour. layoutContent takes a fresh page when there is no current page or its contents flag is
 * false, and marks the page as a design page. It then fills the background unless the colour
 * counts as white, and builds, prepares and draws each item at once. It ends by taking another
 * page from the layout.
 */
package com.zensario.pdf.component.header;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.book.domain.layout.PageLayoutReader;
import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.document.PageType;
import com.zensario.util.UnitConverter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a "design page" from a list of page layout items.
 */
public final class DesignPageElement extends ContentComponent {

    private final PdfDocumentBuilder document;
    private final List<PageLayoutItem> items;
    /**
     * Stays null for the chapter constructor, which the layout treats as white, so no fill is
     * painted.
     */
    private String background;

    public DesignPageElement(final PdfDocumentBuilder document, final ChapterElement chapter) {
        this(document, PageLayoutReader.parse(chapter.getContent()));
    }

    public DesignPageElement(final PdfDocumentBuilder document, final List<PageLayoutItem> items, final String background) {
        this(document, items);
        this.background = background;
    }

    private DesignPageElement(final PdfDocumentBuilder document, final List<PageLayoutItem> items) {

        this.document = document;
        this.items = items;
    }

    @Override
    protected final void layoutContent(final float availableWidth) {

        // With no items, no page is taken or marked at all.
        if (items == null || items.isEmpty()) {
            return;
        }

        Page page = layout.getPage();
        if (page == null || !page.getContentsFlag()) {
            page = layout.takePage();
        }
        // LayoutBuilder checks this type later and skips the background fill and the shared header
        // items on this page.
        page.setPageType(PageType.DESIGN_PAGE);

        final PageArea area = document.getPageArea();
        final float width = area.getPageWidth();
        final float height = area.getPageHeight();

        // White is a blank value or one of four literal spellings, compared after trimming and
        // lowercasing; for example " #FFF " becomes "#fff", so nothing is painted.
        final boolean white;
        if (StringUtils.isBlank(background)) {
            white = true;
        } else {
            final String test = background.trim().toLowerCase();
            white = "white".equals(test) ||
                    "#fff".equals(test) ||
                    "#ffffff".equals(test) ||
                    "rgb(255, 255, 255)".equals(test);
        }

        if (!white) {
            // Fills a rectangle the size of the whole page, with its corner given at the top edge,
            // where y equals the page height.
            page.getContentsStroke().fillRect(0, height, width, height, UnitConverter.parseColor(background, null));
        }

        for (final PageLayoutItem item : items) {

            LayoutItem object = null;

            // Any type without a case here leaves object null, and the item is skipped.
            switch (item.getType()) {
                case HORIZONTAL:
                    object = new BorderElement();
                    break;
                case VERTICAL:
                    object = new BorderLeftElement();
                    break;
                case TEXT:
                    object = new HeadingElement();
                    break;
                case IMAGE:
                    // Passing false means the image is loaded without setting the layout numbering
                    // context that LayoutBuilder's images use.
                    object = new ImageElement(false);
                    break;
                case ICON:
                    object = new IconElement();
                    break;
            }

            if (object != null) {
                // init() runs prepare() using the document's page size, and the item is drawn
                // straight onto this page. LayoutBuilder instead collects its items and draws them
                // on every matching page.
                object.init(document, item, width, height);
                object.draw(page);
            }
        }

        layout.takePage();
    }
}
