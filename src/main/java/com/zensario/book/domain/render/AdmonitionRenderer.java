/*
 * Turns an admonition element into one PDF block: a BlockContainer styled by the element's style
 * type, wrapping a single paragraph of the element's content.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Admonition renderer (note, tip, caution...): a block styled after the element's type.
 */
public final class AdmonitionRenderer extends BaseElement {

    public AdmonitionRenderer() {
        super("div");
    }

    /**
     * The result always holds one component; the paragraph style is looked up by the element's
     * type string, so it follows the admonition kind.
     */
    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        List<ContentComponent> components = new ArrayList<>();
        components.add(new BlockContainer(getElement().getStyleType(),
                new Paragraph(getElement().getContent(), styleCache.getStyle(getElement().getType()))));
        return components;
    }
}
