/*
 * Turns Material Symbols icon names into the single private-use character the font draws for them.
 * A single eager instance loads the font once and maps glyph order to private-use codepoints from
 * the font's tables. resolve shapes the name with the font; if it becomes exactly one glyph, that
 * glyph's code is looked up in the map, and results are cached per name.
 */
package com.zensario.pdf.element;

import com.zensario.font.FontFace;
import com.zensario.font.FontReader;
import com.zensario.font.FontRegistry;
import com.zensario.font.GlyphMetrics;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MaterialIconResolver {

    private static final Logger LOG = Logger.getLogger(MaterialIconResolver.class.getName());
    /**
     * Built during class initialisation; any load failure leaves font null, so resolve returns
     * null for every name.
     */
    private static final MaterialIconResolver INSTANCE = new MaterialIconResolver();
    private final Map<String, String> iconNames = new ConcurrentHashMap<>();
    /**
     * Written only in the constructor and only read afterwards.
     */
    private final Map<Integer, Integer> codepoints = new HashMap<>();
    private Font font;
    /**
     * Identity transform, with antialiasing and fractional metrics on.
     */
    private final FontRenderContext renderContext = new FontRenderContext(null, true, true);

    /**
     * Resolve an icon name to a Material Symbols glyph string.
     *
     * @param iconName icon name such as {@code "home"} or {@code "arrow_back"}
     * @return the glyph string rendered with Material Symbols Rounded,
     *         or {@code null} when the icon is unavailable
     */
    public static String resolve(String iconName) {
        MaterialIconResolver resolver = INSTANCE;
        if (resolver.font == null) return null;
        if (iconName == null || iconName.isEmpty()) return null;
        // A null result from toIconGlyph is not stored by computeIfAbsent, so unknown names are
        // shaped again on each call.
        return resolver.iconNames.computeIfAbsent(iconName, resolver::toIconGlyph);
    }

    private MaterialIconResolver() {
        Font loadedFont = null;
        try {
            // Load the font and map its glyphs to private-use codepoints
            try {
                FontFace fontResource = FontRegistry.getInstance().findFace("MaterialSymbolsRounded-ExtraLight");
                if (fontResource == null) {
                    LOG.warning("Material Symbols font not found: MaterialSymbolsRounded-ExtraLight");
                    // This return still passes through the finally block, which leaves font null.
                    return;
                }

                File ttfFile = fontResource.getFile();
                loadedFont = Font.createFont(Font.TRUETYPE_FONT, ttfFile).deriveFont(24f);

                try (FontReader reader = new FontReader(ttfFile)) {
                    for (GlyphMetrics glyph : reader.getTables().getGlyphs()) {
                        // Only Private Use Area codepoints
                        int codepoint = glyph.glyphId;
                        // Only glyphs whose id lies in the Private Use Area, 0xE000 to 0xF8FF, are
                        // mapped; putIfAbsent keeps the first entry for each order.
                        if (codepoint >= 0xE000 && codepoint <= 0xF8FF) {
                            codepoints.putIfAbsent(glyph.order, glyph.glyphId);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to load Material Symbols codepoints", e);
            }
        } finally {
            // The font is kept even if reading the tables fails after it loaded, in which case
            // lookups find fewer codepoints.
            this.font = loadedFont;
        }
    }

    private String toIconGlyph(String icon) {
        GlyphVector gv = font.layoutGlyphVector(renderContext, icon.toCharArray(), 0, icon.length(), Font.LAYOUT_LEFT_TO_RIGHT);
        // Only a name that shapes into exactly one glyph, through the font's ligatures, counts as
        // an icon; any other name yields null.
        if (gv.getNumGlyphs() != 1) return null;
        // The glyph code is looked up in the order-to-codepoint map; a miss yields null.
        Integer cp = codepoints.get(gv.getGlyphCode(0));
        return cp == null ? null : new String(Character.toChars(cp));
    }
}
