/*
 * Draws one icon glyph for a layout item. prepare() forces the icon font, sets or converts the
 * font size and resolves the item's content to a glyph name. draw() builds a style from the item's
 * properties, paints any borders around the icon box, and then writes the glyph aligned
 * horizontally and centred vertically in that box.
 */
package com.zensario.pdf.component.header;

import com.zensario.pdf.element.MaterialIconResolver;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.Border;
import com.zensario.util.UnitConverter;

import org.apache.commons.lang3.StringUtils;

final class IconElement extends LayoutItem {

    private String name;

    @Override
    final void prepare() {

        // Icon font and size; rem sizes are converted to points

        getItem().setProperty("font-family", "MaterialSymbolsRounded-ExtraLight");
        // When no font-size is given, the size defaults to 24pt. Only rem values are converted;
        // other units are kept as written.
        if (StringUtils.isBlank(getItem().getProperty("font-size")))
            getItem().setProperty("font-size", "24pt");
        else {
            final String fontSize = getItem().getProperty("font-size");
            if (!StringUtils.isBlank(fontSize)) {
                if (fontSize.trim().toLowerCase().endsWith("rem")) {
                    final float rem = UnitConverter.parseLength(fontSize);
                    // Uses 16 px per rem and 72 pt per 96 px. For example, a parsed value of 1.5
                    // gives 24 px and then 18 pt.
                    final float px = rem * 16;
                    final float pt = px * 72f / 96f;
                    getItem().setProperty("font-size", pt + "pt");
                }
            }
        }

        // Code to icon name

        name = MaterialIconResolver.resolve(getItem().getContent());
        // An unresolved code becomes an empty name, and draw() then paints nothing, not even the
        // borders.
        if (name == null) {
            name = "";
        }
    }

    @Override
    final void draw(final Page page) {

        if (StringUtils.isBlank(name)) {
            return;
        }

        final ComputedStyle style = buildStyle();

        final float left = getLeftEdge(page);
        final float top = getTop();
        final float width = getInnerWidth();
        // A positive height property fixes the box height; otherwise the box is one line of the
        // computed style high.
        final float height = hasFixedHeight() ? getHeight() : style.getLineHeight();

        // Paint any icon borders

        Border border = style.getBorders();
        if (border != Border.EMPTY) {

            final BoxModel box = new BoxModel();
            box.setX(left);
            box.setWidth(width);
            box.setFirstPage(page);
            box.setY(top);
            box.setLastPage(page);
            // The border box runs down from the top by the box height, and starts and ends on this
            // one page.
            box.setEndOffset(top - height);

            final BorderPainter painter = new BorderPainter(getDocument().getPageArea(), box, border);
            painter.setOuter();
            painter.paintAll();
        }

        // Paint icon

        final float textWidth = style.measureText(name);

        String align = getItem().getProperty("text-align");
        float x = left;
        if ("center".equals(align)) {
            // For example, a box 100 wide holding a glyph 20 wide starts the glyph at left + 40.
            x = left + (width - textWidth) / 2f;
        } else if ("right".equals(align)) {
            x = left + (width - textWidth);
        }

        final TextWriter writer = page.getContentsPath();
        writer.setX(x);
        // Center the icon vertically in its box
        final float verticalGap = (height - (style.getAscent() - style.getDescent())) / 2f;
        // For example, height 30, ascent 18 and descent -4 give a gap of (30 - 22) / 2 = 4, so the
        // baseline is set at top - 22.
        writer.setY(top - verticalGap - style.getAscent());

        writer.showText(name, style);
    }
}
