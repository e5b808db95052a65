/*
 * Shows the translated layout-page label, followed by a span that holds the configured page size
 * as data-value and its translation under "label." plus that size. A missing setting gives a null
 * data-value and the key "label.null".
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;

/**
 * Layout page renderer.
 *
 */
public final class LayoutPageRenderer extends BaseElement {

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        final String pageSize = element.getConfigString("layout_page", null);

        out.appendText(I18n.translate("label.layout_page"))
                .openTag("span", "class", "parameter", "data-value", pageSize)
                .appendText(I18n.translate("label." + pageSize))
                .openTag("/span");
    }
}
