/*
 * Applies the page layout to every page already written. render() builds one LayoutItem for each
 * layout entry, except title and half-title entries, and then walks the document's pages in order.
 * On each page that isn't a design page, it fills a background colour taken from the page area's
 * attributes. It then draws the visible items on every page except blank pages, design pages and a
 * page that follows a design page while its own contents flag is set.
 */
package com.zensario.pdf.component.header;

import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.document.PageType;
import com.zensario.util.UnitConverter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A page-level layout object. The page layout consists of separate items that are placed on each page,
 * such as header text, horizontal separator lines, graphic icons, etc.
 */
public final class LayoutBuilder {

    private final PdfDocumentBuilder document;
    private final DocumentWriter pages;

    private final float pageWidth;
    private final float pageHeight;
    /**
     * Keyed by lowercased page-type names and by "left_page" and "right_page", with colour strings
     * as values.
     */
    private final Map<String, String> pageBackgrounds;

    /**
     * Built once and shared by all pages, so any position an item caches applies to every page it
     * is drawn on.
     */
    private final List<LayoutItem> items = new ArrayList<>();

    public LayoutBuilder(final PdfDocumentBuilder document) {

        this.document = document;
        pages = document.getContentStream();

        final PageArea area = document.getRenderer().getPageContext();
        pageWidth = area.getPageWidth();
        pageHeight = area.getPageHeight();
        pageBackgrounds = area.getAttributes();
    }

    public final void render(final List<PageLayoutItem> layout) {

        for (final PageLayoutItem item : layout) {

            final String page = item.getPage();
            // No items are built for title and half-title entries, so they never draw here.
            if ("half_title_page".equals(page) || "title_page".equals(page)) {
                continue;
            }

            LayoutItem object = null;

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
                    object = new ImageElement();
                    break;
                case ICON:
                    object = new IconElement();
                    break;
            }

            if (object != null) {
                // Sized from the renderer's page context; init() also runs each item's prepare()
                // once, here.
                object.init(document, item, pageWidth, pageHeight);
                items.add(object);
            }
        }

        Page previous = null;

        for (final Page page : pages.getDocumentNodes()) {

            // Paint background, but ONLY if this is NOT a design page.
            if (page.getPageType() != PageType.DESIGN_PAGE) {
                String paint = null;
                final PageType type = page.getPageType();
                // Only first pages look for a colour keyed by their own type name. Pages that find
                // none fall back to "left_page" for even pages and "right_page" for odd ones.
                if (type != null && type.isFirstPage()) {
                    paint = pageBackgrounds.get(type.toString().toLowerCase());
                }
                if (StringUtils.isBlank(paint))
                    paint = pageBackgrounds.get(page.isEvenPage() ? "left_page" : "right_page");

                final boolean white;
                if (StringUtils.isBlank(paint)) {
                    white = true;
                } else {
                    final String test = paint.trim().toLowerCase();
                    white = "white".equals(test) ||
                            "#fff".equals(test) ||
                            "#ffffff".equals(test) ||
                            "rgb(255, 255, 255)".equals(test);
                }

                // Parsing uses a null default, so a colour that can't be parsed gives null and
                // nothing is filled. A colour equal to white is skipped as well.
                final Color background = white ? null : UnitConverter.parseColor(paint, null);
                if (background != null && !Color.WHITE.equals(background)) {
                    page.getContentsStroke().fillRect(0, pageHeight, pageWidth, pageHeight, background);
                }
            }

            // Paint header elements

            final PageType type = page.getPageType();
            if (type != PageType.BLANK_PAGE && type != PageType.DESIGN_PAGE) {
                // This skips the header items only when the previous page was a design page and
                // this page has its contents flag set.
                if (previous == null || previous.getPageType() != PageType.DESIGN_PAGE || !page.getContentsFlag()) {

                    final TextWriter path = page.getContentsPath();
                    // Moves the page's text path up by the page height before the items draw.
                    path.moveBy(0, pageHeight);

                    for (final LayoutItem object : items) {
                        // isVisibleOn matches the entry's page value against this page's type or
                        // its even or odd position.
                        if (object.isVisibleOn(page)) {
                            object.draw(page);
                        }
                    }
                }
            }

            previous = page;
        }
    }
}
