/*
 * Previews preformatted text as a pre element with the style's CSS, after general defaults,
 * holding the localized lined verse between the previous and next links.
 */
package com.zensario.theme.html;

import com.zensario.theme.Style;

final class PreWriter extends BlockWriter {

    @Override
    protected final void renderBody(final Style style) {
        applyGeneralDefaults(style);
        writeFormattedLine("<pre class=\"pre\" style=\"%s\">%s</pre>", style.toCss(),
                LocalizedPoemText.getLinedVerse(getLocale()));
    }
}
