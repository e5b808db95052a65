/*
 * Renders epigraphs through BlockquoteRenderer, changing only the PDF block built from the text to
 * an EpigraphBlock.
 */
package com.zensario.book.domain.render;

import com.zensario.pdf.component.block.BlockContainer;
import com.zensario.pdf.component.text.EpigraphBlock;

public final class EpigraphRenderer extends BlockquoteRenderer {
    @Override
    protected final BlockContainer createComponent(String text) {
        return new EpigraphBlock(text);
    }
}
