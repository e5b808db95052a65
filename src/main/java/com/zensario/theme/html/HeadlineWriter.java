/*
 * Previews the headline style as a paragraph of localized title text, using the style's CSS after
 * general defaults are filled in, between the previous and next links.
 */
package com.zensario.theme.html;

import com.zensario.theme.Style;

final class HeadlineWriter extends BlockWriter {

    @Override
    protected final void renderBody(final Style style) {
        applyGeneralDefaults(style);
        writeFormattedLine("<p class=\"headline\" style=\"%s\">%s</p>", style.toCss(),
                LocalizedPoemText.getTitle(getLocale()));
    }
}
