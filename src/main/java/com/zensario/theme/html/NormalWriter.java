/*
 * Previews the normal paragraph style as a paragraph of localized verse, using the style's CSS
 * after general defaults are filled in, between the previous and next links.
 */
package com.zensario.theme.html;

import com.zensario.theme.Style;

final class NormalWriter extends BlockWriter {

    @Override
    protected final void renderBody(final Style style) {
        applyGeneralDefaults(style);
        writeFormattedLine("<p class=\"normal\" style=\"%s\">%s</p>", style.toCss(),
                LocalizedPoemText.getVerseTwo(getLocale()));
    }
}
