/*
 * Base type for fonts that are also PDF indirect objects. Subclasses supply glyph checks, string
 * and character widths, vertical metrics and the byte encoding of text. A font may also carry
 * fallback fonts, which FontManager assigns. The defaults report neither bold nor italic, return
 * no file, and close does nothing.
 */
package com.zensario.pdf.syntax.font;

import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.List;

public abstract class PdfFont extends PdfIndirectObject implements Closeable {
    private String name;
    private List<PdfFont> fallbacks;

    /**
     * Passes a null parent and leaves the name null. Wrappers use this constructor and delegate
     * getName instead.
     */
    protected PdfFont() {
        super(null);
    }

    protected PdfFont(DocumentWriter parent, String name) {
        super(parent);
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public boolean isBold() {
        return false;
    }

    public boolean isItalic() {
        return false;
    }

    /**
     * Returns false both when fallbacks were never set and when they were set to an empty array.
     */
    public final boolean hasFallbacks() {
        return (this.fallbacks != null) && !this.fallbacks.isEmpty();
    }

    public final List<PdfFont> getFallbacks() {
        return this.fallbacks;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so callers of getFallbacks cannot
     * add or remove entries.
     */
    public final void setFallbacks(PdfFont... fallbacks) {
        this.fallbacks = Arrays.asList(fallbacks);
    }

    public abstract String getBaseFontName();

    public abstract boolean hasGlyph(char c);

    public abstract float getStringWidth(String str, float size);

    public abstract float getCharWidth(char c, float size);

    public abstract byte[] encode(String str);

    public abstract int getAscent();

    public abstract int getDescent();

    public abstract int getLeading();

    public File getFile() {
        return null;
    }

    public void close() {
    }
}
