/*
 * Shows only the translated name of the style type fixed at construction. The key is "label." plus
 * the lowercased enum text, so ORDERED_LIST gives "label.ordered_list". The lowercasing uses the
 * default locale.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

/**
 * Style label renderer.
 *
 */
public final class StyleLabelRenderer extends BaseElement {

    /** Style. */
    private final StyleType styleType;

    /**
     * Construct.
     *
     * @param style
     *         style type
     */
    public StyleLabelRenderer(final StyleType style) {
        super();

        this.styleType = style;
    }

    @Override
    protected final void writeContent(final ChapterElement theElement, final XmlWriter theOut) {
        theOut.appendText(I18n.translate("label." + this.styleType.toString().toLowerCase()));
    }
}
