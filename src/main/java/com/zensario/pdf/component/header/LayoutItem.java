/*
 * Base for page-layout items. init() stores the document, the layout entry and the container width
 * and page height, and then calls the subclass's prepare(), so prepare() can already read geometry
 * and properties. draw() is called later, once for each page that shows the item. Positions and
 * sizes come from the entry's CSS-pixel properties, converted to points at 72/96, with top
 * measured down from the page height. The class also decides which pages show the entry, builds
 * border sides and builds a computed style from the entry's properties.
 */
package com.zensario.pdf.component.header;

import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.document.PageType;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.util.UnitConverter;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for a single item in the page layout, such as border lines, text blocks, images and icons.
 */
abstract class LayoutItem {

    private PdfDocumentBuilder document;

    private PageLayoutItem item;

    private float containerWidth;
    private float pageHeight;

    /**
     * Float.MAX_VALUE marks an offset as not yet computed. Each offset is computed on first use
     * and then kept for the life of the object.
     */
    private float leftOffset = Float.MAX_VALUE;
    private float topOffset = Float.MAX_VALUE;

    final PdfDocumentBuilder getDocument() {
        return document;
    }

    final void init(final PdfDocumentBuilder document,
                    final PageLayoutItem item,
                    final float containerWidth,
                    final float pageHeight) {

        this.document = document;
        this.item = item;
        this.containerWidth = containerWidth;
        this.pageHeight = pageHeight;
        // prepare() runs last, so the fields it relies on are already set.
        prepare();
    }

    abstract void prepare();

    abstract void draw(final Page page);

    final boolean isVisibleOn(final Page page) {

        final String value = item.getPage();

        // First pages match only when their type's lowercased name equals the entry's page value.
        // Other pages match "left_page" when even and "right_page" when odd. Any other value is
        // never shown.
        if (page.isFirstPage()) {
            final PageType type = page.getPageType();
            return type.toString().toLowerCase().equals(value);
        }

        if ("left_page".equals(value)) {
            return page.isEvenPage();
        }

        if ("right_page".equals(value)) {
            return !page.isEvenPage();
        }

        return false;
    }

    final PageLayoutItem getItem() {
        return item;
    }

    final float getContainerWidth() {
        return containerWidth;
    }

    final float getLeftEdge(final Page page) {
        final float x;
        if (item.isAlignToPage()) {
            // Page-aligned items take their x position from the page area for the given page;
            // other items use their fixed left offset.
            x = document.getPageArea().getTopPosition(page);
        }
        else {
            x = getLeft();
        }
        return x;
    }

    final float getLeft() {
        // For example, left 96 px gives 72 pt.
        if (leftOffset == Float.MAX_VALUE) {
            final String value = item.getProperty("left");
            final float width = UnitConverter.parseLength(value);
            // CSS pixels to points
            leftOffset = width * 72f / 96f;
        }
        return leftOffset;
    }

    final float getTop() {
        if (topOffset == Float.MAX_VALUE) {
            final String value = item.getProperty("top");
            final float height = UnitConverter.parseLength(value);
            // For example, top 96 px on a page 842 pt high gives 842 - 72 = 770.
            topOffset = pageHeight - height * 72f / 96f;
        }
        return topOffset;
    }

    final float getWidth() {

        final String value = item.getProperty("width");
        final float width;

        // A blank or "auto" width fills the rest of the container: a container 595 pt wide with
        // left 72 pt gives 523 pt.
        if (StringUtils.isBlank(value) || value.equals("auto")) {
            width = containerWidth - getLeft();
        } else {
            final String property = item.getProperty("width");
            final float px = UnitConverter.parseLength(property);
            width = px * 72f / 96f;
        }

        return width;
    }

    final float getInnerWidth() {
        final float width;
        if (item.isAlignToPage()) {
            width = document.getPageArea().getContentWidth();
        }
        else {
            width = getWidth();
        }
        return width;
    }

    final boolean hasFixedHeight() {
        final String value = item.getProperty("height");
        // Only a parsed height above zero counts as fixed.
        return UnitConverter.parseLength(value) > 0;
    }

    final float getHeight() {
        final String property = item.getProperty("height");
        final float px = UnitConverter.parseLength(property);
        return px * 72f / 96f;
    }

    final BorderSide getBorder(final String position) {

        // Keys are built from the position prefix, so "border_top" reads "border_top_color",
        // "border_top_width" and "border_top_style".
        final String colorText = getItem().getProperty(position + "_color");
        final String widthString = getItem().getProperty(position + "_width");
        final String styleString = getItem().getProperty(position + "_style");
        final BorderStyleType style;
        if (StringUtils.isBlank(styleString)) {
            style = BorderStyleType.SOLID;
        }
        else {
            // The style name is upper-cased to match the enum constant. Enum valueOf throws
            // IllegalArgumentException for a name it doesn't know.
            style = BorderStyleType.valueOf(styleString.toUpperCase());
        }

        final Color color = UnitConverter.parseColor(colorText, null);
        final int width = UnitConverter.parseWidth(widthString, 0);

        return new BorderSide(color, width, style);
    }

    final StyleOverlay buildStyle() {

        // Each copied property is read from the entry under the property's lowercased string form,
        // such as "font_size" for FONT_SIZE.
        final Style mainStyle = new Style(StyleType.PDF_PAGE_LAYOUT);
        copyProperty(mainStyle, PropertyType.BACKGROUND_COLOR);

        copyProperty(mainStyle, PropertyType.BORDER_TOP_COLOR);
        copyProperty(mainStyle, PropertyType.BORDER_TOP_STYLE);
        copyProperty(mainStyle, PropertyType.BORDER_TOP_WIDTH);

        copyProperty(mainStyle, PropertyType.BORDER_RIGHT_COLOR);
        copyProperty(mainStyle, PropertyType.BORDER_RIGHT_STYLE);
        copyProperty(mainStyle, PropertyType.BORDER_RIGHT_WIDTH);

        copyProperty(mainStyle, PropertyType.BORDER_BOTTOM_COLOR);
        copyProperty(mainStyle, PropertyType.BORDER_BOTTOM_STYLE);
        copyProperty(mainStyle, PropertyType.BORDER_BOTTOM_WIDTH);

        copyProperty(mainStyle, PropertyType.BORDER_LEFT_COLOR);
        copyProperty(mainStyle, PropertyType.BORDER_LEFT_STYLE);
        copyProperty(mainStyle, PropertyType.BORDER_LEFT_WIDTH);

        copyProperty(mainStyle, PropertyType.COLOR);
        copyProperty(mainStyle, PropertyType.FONT_FAMILY);
        copyProperty(mainStyle, PropertyType.FONT_SIZE);
        copyProperty(mainStyle, PropertyType.FONT_STYLE);
        copyProperty(mainStyle, PropertyType.LINE_HEIGHT);

        copyProperty(mainStyle, PropertyType.PADDING_TOP);
        copyProperty(mainStyle, PropertyType.PADDING_RIGHT);
        copyProperty(mainStyle, PropertyType.PADDING_BOTTOM);
        copyProperty(mainStyle, PropertyType.PADDING_LEFT);

        copyProperty(mainStyle, PropertyType.TEXT_ALIGN);

        // Justified text may hyphenate; every other alignment turns word breaking off.
        if ("justify".equals(mainStyle.getStringValue(PropertyType.TEXT_ALIGN))) {
            mainStyle.putProperty(PropertyType.LINE_BREAK, "hyphens");
        } else {
            mainStyle.putProperty(PropertyType.LINE_BREAK, "word_break_disabled");
        }

        // The layout style is computed over a general base style. It uses the document layout as
        // its font registry and is returned wrapped in an overlay.
        final ComputedStyle final_style = new ComputedStyle(mainStyle, new Style(StyleType.GENERAL));
        final_style.setFontRegistry(document.getLayout());
        return new StyleOverlay(final_style);
    }

    private void copyProperty(final Style target, final PropertyType property) {
        target.putProperty(property, item.getProperty(property.toString().toLowerCase()));
    }
}
