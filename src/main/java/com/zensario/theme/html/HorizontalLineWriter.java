/*
 * Previews a horizontal rule whose inline CSS HrStyleBuilder builds from the style, placed between
 * the previous and next link paragraphs.
 */
package com.zensario.theme.html;

import com.zensario.theme.HrStyleBuilder;
import com.zensario.theme.Style;

final class HorizontalLineWriter extends BlockWriter {

    @Override
    protected final void renderBody(final Style style) {
        String css = new HrStyleBuilder().build(style);
        writeFormattedLine("<hr style=\"%s\" />", css);
    }
}
