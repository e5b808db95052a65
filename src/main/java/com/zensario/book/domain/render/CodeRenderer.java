/*
 * Renders a code block element, tagged pre, as one PDF CodeBlock built from the element's content
 * and its type string.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.CodeBlock;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Code block renderer.
 */
public final class CodeRenderer extends BaseElement {

    public CodeRenderer() {
        super("pre");
    }

    /**
     * The element type goes to CodeBlock along with the text; the returned list always has exactly
     * one entry.
     */
    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        List<ContentComponent> components = new ArrayList<>();
        components.add(new CodeBlock(getElement().getContent(), getElement().getType()));
        return components;
    }
}
