/*
 * Wraps a font program reader as a Type 0 PDF font with Identity-H encoding. The constructor
 * creates the descendant CidFont, which in turn creates the FontDescriptor and FontFile, and also
 * creates the ToUnicode CMap. Encoding text records each glyph's metrics in usedGlyphs. That
 * record later drives the subset program, the /W widths and the CMap, so all text must be encoded
 * before those objects are written. Metrics come from the reader's tables.
 */
package com.zensario.pdf.syntax.font.type0;

import com.zensario.font.FontReader;
import com.zensario.font.GlyphMetrics;
import com.zensario.font.FontFileUtils;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.util.RandomPasswordGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Type0Font extends PdfFont {
    private final FontReader fontProgram;
    /**
     * Keyed by metrics.order in insertion order. The first metrics seen for an order are kept.
     */
    private final Map<Integer, GlyphMetrics> usedGlyphs = new LinkedHashMap<>();
    /**
     * Generated once on first use and kept, because the constructor writes it into /BaseFont and
     * the descendant objects read it again.
     */
    private String baseFontName;

    public Type0Font(DocumentWriter parent, String name, FontReader fontProgram) {
        super(parent, name);
        // Must be assigned before the put calls, since getBaseFontName reads the program's name.
        this.fontProgram = fontProgram;
        put("/Type", "/Font");
        put("/Subtype", "/Type0");
        put("/BaseFont", new StringBuilder("/").append(getBaseFontName()).toString());
        put("/Encoding", "/Identity-H");
        put("/DescendantFonts", new PdfArray(new CidFont(parent, this)));
        put("/ToUnicode", new ToUnicodeCMap(parent, this));
    }

    @Override
    public String getBaseFontName() {
        if (this.baseFontName == null) {
            RandomPasswordGenerator random = new RandomPasswordGenerator();
            StringBuilder template = new StringBuilder();
            // The name is a random tag from generatePassword(6), upper-cased, then "+", then the
            // program's name.
            this.baseFontName = template.append(random.generatePassword(6).toUpperCase()).append("+").append(this.fontProgram.getName()).toString();
        }
        return this.baseFontName;
    }

    public boolean isCff() {
        return this.fontProgram.getTables().isOtto();
    }

    public int getFlags() {
        return this.fontProgram.getTables().getFontFlags();
    }

    public int getDefaultWidth() {
        // Used by CidFont as /DW, the width assumed for glyphs missing from /W.
        return this.fontProgram.getTables().getAdvanceWidth(0);
    }

    public int getItalicAngle() {
        return this.fontProgram.getTables().getPostItalicAngle();
    }

    @Override
    public int getAscent() {
        return this.fontProgram.getTables().getTypoAscender();
    }

    @Override
    public int getDescent() {
        return this.fontProgram.getTables().getTypoDescender();
    }

    @Override
    public int getLeading() {
        return this.fontProgram.getTables().getLeading();
    }

    public int getCapHeight() {
        return this.fontProgram.getTables().getCapHeight();
    }

    public PdfRectangle getFontBBox() {
        int[] mediaBox = this.fontProgram.getTables().getBoundingBox();
        return new PdfRectangle(mediaBox[0], mediaBox[1], mediaBox[2], mediaBox[3]);
    }

    @Override
    public boolean hasGlyph(char c) {
        return this.fontProgram.hasGlyph(c);
    }

    @Override
    public float getStringWidth(String text, float size) {
        // The reader's measurement is multiplied by 0.001, so a result of 5000 becomes 5.0.
        return this.fontProgram.measureString(text, size) * 0.001F;
    }

    @Override
    public float getCharWidth(char c, float size) {
        return this.fontProgram.measureChar(c, size) * 0.001F;
    }

    @Override
    public byte[] encode(String str) {
        // CFF fonts get bytes built from hex digits. Other fonts get big-endian UTF-16 of the
        // glyph order values.
        if (isCff()) {
            return encodeHex(str);
        }
        return encodeUnicode(str);
    }

    /**
     * Characters with no glyph metrics are dropped silently. Each kept code point contributes its
     * order as one char. The array sized to the string length always suffices, because a code
     * point uses at least one char.
     */
    private byte[] encodeUnicode(String str) {
        try {
            int length = str.length();
            char[] chars = new char[length];
            int count = 0;
            for (int i = 0; i < length; i++) {
                int codePoint;
                // A surrogate pair is read as one code point, and the extra increment skips its
                // low half.
                if (FontFileUtils.isSurrogatePairAt(str, i)) {
                    codePoint = FontFileUtils.codePointAt(str, i);
                    i++;
                } else {
                    codePoint = str.charAt(i);
                }
                GlyphMetrics metrics = this.fontProgram.getGlyphMetrics(codePoint);
                if (metrics == null) {
                    continue;
                }
                if (!this.usedGlyphs.containsKey(Integer.valueOf(metrics.order))) {
                    this.usedGlyphs.put(Integer.valueOf(metrics.order), metrics);
                }
                chars[(count++)] = (char) metrics.order;
            }
            // UnicodeBigUnmarked is big-endian UTF-16 with no byte-order mark, so order 3 becomes
            // bytes 0x00 0x03 before escaping.
            return PdfUtils.escapeBytes(new String(chars, 0, count).getBytes("UnicodeBigUnmarked"));
        } catch (Exception ex) {
            // Checked exceptions, such as an unsupported charset, are rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds four hex digits per order, or eight as a surrogate pair for orders of 65536 and
     * above, and then decodes them to bytes. For example, order 0x0123 becomes "0123" and then
     * bytes 0x01 0x23.
     */
    private byte[] encodeHex(String str) {
        try {
            int length = str.length();
            StringBuilder padStr = new StringBuilder();
            int count = 0;
            int[] chars = new int[length];
            for (int i = 0; i < length; i++) {
                int codePoint;
                if (FontFileUtils.isSurrogatePairAt(str, i)) {
                    codePoint = FontFileUtils.codePointAt(str, i);
                    i++;
                } else {
                    codePoint = str.charAt(i);
                }
                GlyphMetrics metrics = this.fontProgram.getGlyphMetrics(codePoint);
                if (metrics == null) {
                    continue;
                }
                if (!this.usedGlyphs.containsKey(Integer.valueOf(metrics.order))) {
                    this.usedGlyphs.put(Integer.valueOf(metrics.order), metrics);
                }
                chars[(count++)] = ((char) metrics.order);
                int order = metrics.order;
                String hex;
                if (order < 65536) {
                    hex = toHex4(order);
                } else {
                    // split into a UTF-16 surrogate pair
                    int offset = order - 65536;
                    int high = offset / 1024 + 55296;
                    int low = offset % 1024 + 56320;
                    hex = toHex4(high) + toHex4(low);
                }
                padStr.append(hex);
            }
            return PdfUtils.escapeBytes(decodeHex(padStr.toString().toCharArray()));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Two characters make one byte, high nibble first. An odd count throws before any decoding.
     */
    private static byte[] decodeHex(char[] data) {
        byte[] out = new byte[data.length >> 1];
        int len = data.length;
        if ((len & 1) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }
        if (out.length < len >> 1) {
            throw new RuntimeException("Output array is not large enough to accommodate decoded data.");
        }
        int i = 0;
        int j = 0;
        while (j < len) {
            int value = toDigit(data[j], j) << 4;
            j++;
            value = value | toDigit(data[j], j);
            j++;
            out[i] = (byte) value;
            i++;
        }
        return out;
    }

    private static int toDigit(char c, int index) {
        // Character.digit accepts both cases, so the lowercase output of toHex4 decodes correctly.
        int digit = Character.digit(c, 16);
        if (digit == -1) {
            throw new RuntimeException(new StringBuilder("Illegal hexadecimal character ").append(c)
                    .append(" at index ").append(index).toString());
        }
        return digit;
    }

    private static String toHex4(int i) {
        String temp = new StringBuilder().append("0000").append(Integer.toHexString(i)).toString();
        return temp.substring(temp.length() - 4);
    }

    public byte[] getSubsetFontFile() {
        // The subset keeps exactly the orders recorded so far by encode.
        return this.fontProgram.subset(new HashSet(this.usedGlyphs.keySet()));
    }

    public List<GlyphMetrics> getUsedGlyphs() {
        // Returns a new sorted copy, ordered by GlyphMetrics' own comparison. Callers cannot
        // change usedGlyphs through it.
        List<GlyphMetrics> glyphs = new ArrayList(this.usedGlyphs.values());
        Collections.sort(glyphs);
        return glyphs;
    }

    public FontReader getFontProgram() {
        return this.fontProgram;
    }

    public File getFile() {
        return this.fontProgram.getFile();
    }

    /**
     * Closes the underlying reader, which is reached when FontManager closes its cache.
     */
    public void close() {
        this.fontProgram.close();
    }
}
