/*
 * Renders a blockquote element as PDF. createPdfComponents stores the style cache in a field and
 * then calls the overridable createComponent with the element's content, so a subclass changes
 * only the block while the list building stays fixed.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Blockquote renderer; subclasses give their own PDF block for the quoted text.
 */
public class BlockquoteRenderer extends BaseElement {

    /**
     * Set at the start of each createPdfComponents call; createComponent reads it, so it is null
     * if createComponent runs before that.
     */
    private StyleCache styleCache;

    public BlockquoteRenderer() {
        super("blockquote");
    }

    /**
     * The PDF block holding the quoted text.
     */
    protected BlockContainer createComponent(String text) {
        return new BlockContainer(StyleType.BLOCKQUOTE, new Paragraph(text, styleCache.getStyle("blockquote")));
    }

    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        // Must come before createComponent, which reads this field.
        this.styleCache = styleCache;
        List<ContentComponent> components = new ArrayList<>();
        components.add(createComponent(getElement().getContent()));
        return components;
    }
}
