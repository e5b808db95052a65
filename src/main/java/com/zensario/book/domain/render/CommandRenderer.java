/*
 * Renders a preformatted command element as one PDF CommandBlock holding the element's content.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.CommandBlock;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Command renderer: preformatted text shown as a command block in PDF.
 */
public final class CommandRenderer extends BaseElement {

    public CommandRenderer() {
        super("pre");
    }

    /**
     * Unlike CodeRenderer, no type is passed, only the content; the returned list always holds a
     * single CommandBlock.
     */
    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        List<ContentComponent> components = new ArrayList<>();
        components.add(new CommandBlock(getElement().getContent()));
        return components;
    }
}
