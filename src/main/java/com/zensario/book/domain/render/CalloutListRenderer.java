/*
 * Renders a callout list element as PDF by handing its whole content to a single CalloutList
 * component.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.CalloutList;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Callout list renderer.
 */
public final class CalloutListRenderer extends BaseElement {

    public CalloutListRenderer() {
        super("div");
    }

    /**
     * The returned list always holds exactly one component; reading the content into callouts is
     * left to CalloutList.
     */
    @Override
    public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
        List<ContentComponent> components = new ArrayList<>();
        components.add(new CalloutList(getElement().getContent()));
        return components;
    }
}
