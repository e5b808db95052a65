/*
 * Renders preformatted text as a pre element through the base class, as a single PDF PreBlock, or
 * as a Word preformatted block. The content passes through unchanged on every path.
 */
package com.zensario.book.domain.render;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.PreBlock;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Preformatted renderer.
 *
 */
public final class PreformattedRenderer extends BaseElement {

    /**
     * Construct.
     */
    public PreformattedRenderer() {
        super("pre");
    }

    @Override
    public final List<ContentComponent> createPdfComponents(final Chapter theChapter, final Theme theme, final StyleCache theStyleCache) {
        final String preContent = this.getElement().getContent();
        final List<ContentComponent> errorComponents = new ArrayList<>();
        // The list always holds one block, built from the raw content even when that content is
        // null or empty.
        errorComponents.add(new PreBlock(preContent));

        return errorComponents;
    }

    @Override
    public final void writeWordContent(final WordWriter word) {
        final ChapterElement element = this.getElement();
        // The element's own style type and configuration object are passed along, so the Word
        // block follows the element's settings.
        word.addPreformatted(element.getStyleType(), null, element.getContent(), element.getConfigObject());
    }
}
