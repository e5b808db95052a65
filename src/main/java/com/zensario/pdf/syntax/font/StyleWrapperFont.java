/*
 * Marks a font as bold and/or italic without a separate font file. It reports its own style flags
 * but delegates every metric, the encoding, writing and closing to the wrapped font. The factories
 * return null for null input, which lets FontManager chain fallbacks without checks. Wrappers can
 * nest, and getFile unwraps the whole chain.
 */
package com.zensario.pdf.syntax.font;

import com.zensario.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;

public final class StyleWrapperFont extends PdfFont {
    private final PdfFont font;
    private final boolean bold;
    private final boolean italic;

    public static StyleWrapperFont asBold(PdfFont font) {
        if (font == null) {
            return null;
        }
        return new StyleWrapperFont(font, true, false);
    }

    public static StyleWrapperFont asItalic(PdfFont font) {
        if (font == null) {
            return null;
        }
        return new StyleWrapperFont(font, false, true);
    }

    public static StyleWrapperFont asBoldItalic(PdfFont font) {
        if (font == null) {
            return null;
        }
        return new StyleWrapperFont(font, true, true);
    }

    private StyleWrapperFont(PdfFont font, boolean bold, boolean italic) {
        this.font = font;

        // styles not requested here are inherited from a wrapped style wrapper
        this.bold = (!bold) && (asStyled(font) != null) ? font.isBold() : bold;
        this.italic = (!italic) && (asStyled(font) != null) ? font.isItalic() : italic;
    }

    /**
     * Follows the chain of nested wrappers down to the first font that is not a StyleWrapperFont,
     * and returns it.
     */
    private PdfFont getInnermostFont() {
        StyleWrapperFont result = this;
        StyleWrapperFont styled;
        while ((styled = asStyled(result.font)) != null) {
            result = styled;
        }
        return result.font;
    }

    /**
     * Acts as a cast that yields null for anything other than a StyleWrapperFont, including null.
     */
    private static StyleWrapperFont asStyled(PdfFont font) {
        if ((font instanceof StyleWrapperFont)) {
            return (StyleWrapperFont) font;
        }
        return null;
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public String getName() {
        return this.font.getName();
    }

    public String getBaseFontName() {
        return this.font.getBaseFontName();
    }

    public boolean hasGlyph(char c) {
        return this.font.hasGlyph(c);
    }

    public float getStringWidth(String text, float size) {
        return this.font.getStringWidth(text, size);
    }

    public float getCharWidth(char c, float size) {
        return this.font.getCharWidth(c, size);
    }

    public byte[] encode(String str) {
        return this.font.encode(str);
    }

    public int getAscent() {
        return this.font.getAscent();
    }

    public int getDescent() {
        return this.font.getDescent();
    }

    public int getLeading() {
        return this.font.getLeading();
    }

    public void write(PdfWriter pdf) throws IOException {
        this.font.write(pdf);
    }

    public File getFile() {
        return getInnermostFont().getFile();
    }

    /**
     * Closing delegates, so it closes the wrapped font itself.
     */
    public void close() {
        this.font.close();
    }

    public String toString() {
        return this.font.toString();
    }
}
