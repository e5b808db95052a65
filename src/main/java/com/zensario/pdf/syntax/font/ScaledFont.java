/*
 * Wraps another font so that string and character widths are measured at a scaled size. Everything
 * else delegates unchanged to the wrapped font: name, style flags, glyph checks, encoding, ascent,
 * descent, leading, writing, file and closing. FontManager creates it for alternative fonts whose
 * scale is not 100.
 */
package com.zensario.pdf.syntax.font;

import com.zensario.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;

public final class ScaledFont extends PdfFont {

    private final PdfFont font;

    private final float scale;

    ScaledFont(PdfFont font, int scale) {
        this.font = font;
        // Converts the percentage to a factor, so 80 becomes 0.8f and 125 becomes 1.25f.
        this.scale = scale / 100f;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public boolean isBold() {
        return font.isBold();
    }

    @Override
    public boolean isItalic() {
        return font.isItalic();
    }

    @Override
    public String getName() {
        return font.getName();
    }

    @Override
    public String getBaseFontName() {
        return font.getBaseFontName();
    }

    @Override
    public boolean hasGlyph(char c) {
        return font.hasGlyph(c);
    }

    @Override
    public float getStringWidth(String text, float size) {
        // For example, size 10 at scale 0.8 is measured as size 8. Vertical metrics below are not
        // scaled.
        return font.getStringWidth(text, size * scale);
    }

    @Override
    public float getCharWidth(char c, float size) {
        return font.getCharWidth(c, size * scale);
    }

    @Override
    public byte[] encode(String str) {
        return font.encode(str);
    }

    @Override
    public int getAscent() {
        return font.getAscent();
    }

    @Override
    public int getDescent() {
        return font.getDescent();
    }

    @Override
    public int getLeading() {
        return font.getLeading();
    }

    @Override
    public void write(PdfWriter pdf) throws IOException {
        font.write(pdf);
    }

    @Override
    public File getFile() {
        return font.getFile();
    }

    @Override
    public void close() {
        font.close();
    }

    @Override
    public String toString() {
        return font.toString();
    }
}
