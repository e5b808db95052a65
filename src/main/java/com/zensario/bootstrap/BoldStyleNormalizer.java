/*
 * Moves "bold" out of a theme style's font-style value and into an explicit weight of 700, for
 * both the body font pair and the numbering font pair of every style. PDF themes are skipped. A
 * theme is saved only when at least one style changed.
 */
package com.zensario.bootstrap;

import com.zensario.model.ModelQueries;
import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.Theme;

public final class BoldStyleNormalizer {
    public final void register() {
        ModelQueries.forEach(Theme.class,
                theme -> {
                    if (theme.isPdf()) return;
                    boolean modified = false;
                    for (Style style : theme.getStyles()) {
                        // The non-short-circuit |= makes the numbering pair get normalized even
                        // when the font pair already changed.
                        modified |= normalizeBoldStyle(style, PropertyType.FONT_STYLE, PropertyType.FONT_WEIGHT);
                        modified |= normalizeBoldStyle(style, PropertyType.NUMBERING_FONT_STYLE, PropertyType.NUMBERING_FONT_WEIGHT);
                    }
                    if (modified) theme.save();
                }
        );
    }

    /**
     * Returns true only when it rewrote the style. For example, "bold italic" becomes style
     * "italic" plus weight "700", and "bold" becomes "normal" plus "700". Values without "bold"
     * are left as they are.
     */
    private static boolean normalizeBoldStyle(Style style, PropertyType stylePropertyType, PropertyType weightPropertyType) {
        if (!style.hasProperty(stylePropertyType)) return false;
        final String value = style.getStringValue(stylePropertyType);
        if (value == null || !value.contains("bold")) return false;
        final boolean italic = value.contains("italic");
        style.removeProperty(stylePropertyType);
        style.addProperty(new CssProperty(stylePropertyType, italic ? "italic" : "normal"));
        style.removeProperty(weightPropertyType);
        style.addProperty(new CssProperty(weightPropertyType, "700"));
        return true;
    }
}
