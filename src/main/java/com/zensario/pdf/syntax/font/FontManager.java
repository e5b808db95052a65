/*
 * Resolves a font name and style into one PdfFont per document and caches it under a key built
 * from name and style, so repeated requests share one object. getFont uses a standard Type 1 font
 * when StandardType1FontType includes the name. Otherwise createFont loads a face from the
 * FontRegistry, and when the family lacks a styled file it wraps an already resolved face in
 * StyleWrapperFont. If enableAlternatives was called, each newly created font gets fallback fonts
 * read from AlternativeFont rows. Resource names are derived from the cache size, and close closes
 * every cached font.
 */
package com.zensario.pdf.syntax.font;

import com.zensario.font.AlternativeFont;
import com.zensario.font.FontFamily;
import com.zensario.font.FontReader;
import com.zensario.font.FontRegistry;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.syntax.font.simple.StandardType1Font;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;
import com.zensario.pdf.syntax.font.type0.Type0Font;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class FontManager implements Closeable {

    private final PdfDocumentBuilder document;

    /**
     * Keys come from getFontKey, and the map's size drives nextResourceName. Entries are added
     * only through putFont, after a font object has been created.
     */
    private final Map<String, PdfFont> fontCache = new HashMap<>();

    /**
     * Fallbacks are attached only when a font is created. Fonts already cached before
     * enableAlternatives keep having none.
     */
    private boolean useAlternatives;

    public FontManager(PdfDocumentBuilder document) {
        this.document = document;
    }

    public void enableAlternatives() {
        this.useAlternatives = true;
    }

    /**
     * @param style empty, "bold", "italic" or "bold_italic"
     */
    public PdfFont getFont(String font, String style) {
        // For example, ("Arial", "bold") gives "Arial+bold", while a null or empty style gives
        // just "Arial".
        String key = getFontKey(font, style);

        PdfFont found = this.fontCache.get(key);

        // On a cache hit the cached object is returned as is, together with any fallbacks it
        // already has.
        if (found == null) {
            if (StandardType1FontType.include(font)) {
                // The resource name is taken before putFont runs. With two fonts cached, this font
                // becomes "/F3".
                found = new StandardType1Font(this.document.getContentStream(), nextResourceName(), StandardType1FontType.find(font, style));
            } else {
                found = createFont(font, style);
            }
            // A null result, for example from a style other than the documented ones, is not
            // cached, so the next call tries again.
            if (found != null) {
                putFont(key, found);

                if (this.useAlternatives) {
                    Condition c = new Condition();
                    c.addEqual("FONT", font);

                    List<PdfFont> fallbacks = new ArrayList<>();
                    // Alternatives are looked up by the requested font name and are then resolved
                    // with the same style as the primary font.
                    for (AlternativeFont alternativeFont : ModelQueries.findAll(AlternativeFont.class, c)) {
                        String alternative = alternativeFont.getAlternative();
                        String alternativeKey = getFontKey(alternative, style);
                        PdfFont alternativeFontObject = this.fontCache.get(alternativeKey);
                        // An alternative that is already cached is reused as it is. Scaling is
                        // applied only when the alternative is created here.
                        if (alternativeFontObject == null) {
                            alternativeFontObject = createFont(alternative, style);
                            if (alternativeFontObject != null) {
                                int scale = alternativeFont.getScale();
                                // The scale is a percentage: 80 wraps the font so that widths are
                                // measured at 0.8 times the size, and 100 leaves it unwrapped.
                                if (scale != 100) {
                                    alternativeFontObject = new ScaledFont(alternativeFontObject, scale);
                                }

                                putFont(alternativeKey, alternativeFontObject);
                            }
                        }
                        if (alternativeFontObject != null) {
                            fallbacks.add(alternativeFontObject);
                        }
                    }
                    // Fallbacks are set only when at least one alternative resolved, so otherwise
                    // hasFallbacks stays false.
                    if (!fallbacks.isEmpty()) {
                        found.setFallbacks(fallbacks.toArray(new PdfFont[0]));
                    }
                }
            }
        }
        return found;
    }

    private static String getFontKey(String name, String style) {
        String key = name;
        if (StringUtils.isNotEmpty(style)) {
            key += "+" + style;
        }
        return key;
    }

    /**
     * Throws FontNotFoundException when the registry has no family for the name. Each style first
     * tries the family's own file. If that file is missing, it builds from faces resolved through
     * getFont, so those faces are cached under their own keys. A style that is not empty and is
     * not one of the three known values returns null.
     */
    private PdfFont createFont(String name, String style) {
        FontFamily fontFamily = FontRegistry.getInstance().findFamilyByFaceName(name);
        if (fontFamily == null) {
            throw new FontNotFoundException(name, getFontKey(name, style));
        }

        PdfFont result = null;
        if (StringUtils.isEmpty(style)) {
            // With no style, the face is chosen by its PostScript name within the family.
            result = getType0Font(fontFamily.getFileByPostScriptName(name));
        } else if (style.equals("bold_italic")) {
            FontReader file = fontFamily.getBoldItalicFile();
            result = getType0Font(file);
            if (result == null) {
                // The bold face found here may itself be a synthetic wrapper, which is then
                // wrapped again as italic.
                PdfFont bold = getFont(name, "bold");
                if (bold == null) {
                    PdfFont italic = getFont(name, "italic");
                    if (italic == null) {
                        result = StyleWrapperFont.asBoldItalic(getFont(name, null));
                    } else {
                        result = StyleWrapperFont.asBold(getFont(name, null));
                    }
                } else {
                    result = StyleWrapperFont.asItalic(bold);
                }

            }
        } else if (style.equals("bold")) {
            FontReader file = fontFamily.getBoldFile();
            result = getType0Font(file);
            if (result == null) {
                // asBold returns null when the regular face is null, so a missing regular face
                // propagates as null.
                result = StyleWrapperFont.asBold(getFont(name, null));
            }
        } else if (style.equals("italic")) {
            FontReader file = fontFamily.getItalicFile();
            result = getType0Font(file);
            if (result == null) {
                result = StyleWrapperFont.asItalic(getFont(name, null));
            }
        }
        return result;
    }

    /**
     * A null file returns null, which sends createFont to its synthetic fallback. If an entry
     * already exists under the file's own name, the new reader is closed and the cached object is
     * returned cast to Type0Font.
     */
    private Type0Font getType0Font(FontReader fontFile) {
        if (fontFile == null) {
            return null;
        } else if (this.fontCache.containsKey(fontFile.getName())) {
            fontFile.close();
            return (Type0Font) this.fontCache.get(fontFile.getName());
        } else {
            Type0Font result = new Type0Font(this.document.getContentStream(), nextResourceName(), fontFile);
            return result;
        }
    }

    private String nextResourceName() {
        return new StringBuilder("/F").append(this.fontCache.size() + 1).toString();
    }

    private void putFont(String key, PdfFont font) {
        this.fontCache.put(key, font);
    }

    /**
     * Closing quietly means a failure on one cached font does not stop the rest from being closed.
     */
    public void close() {
        FileIoUtils helper = AppUtils.textHelper;
        FileIoUtils.closeQuietly(this.fontCache.values());
    }
}
