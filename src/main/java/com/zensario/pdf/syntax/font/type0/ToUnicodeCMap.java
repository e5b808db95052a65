/*
 * Produces the ToUnicode CMap stream of a Type 0 font. Each used glyph becomes a one-code bfrange
 * entry, mapping its order code to a value derived from its glyphId, listed in the sorted order of
 * getUsedGlyphs. The buffer exists only while readContent runs and is cleared in the finally
 * block.
 */
package com.zensario.pdf.syntax.font.type0;

import com.zensario.font.GlyphMetrics;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.objects.PdfStream;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.util.ByteBuilder;

import java.util.List;

public final class ToUnicodeCMap extends PdfStream {
    private final Type0Font font;
    private ByteBuilder buffer;

    public ToUnicodeCMap(DocumentWriter parent, Type0Font font) {
        super(parent, false);
        this.font = font;
    }

    protected byte[] readContent() {
        this.buffer = new ByteBuilder();
        try {
            writeLine("/CIDInit /ProcSet findresource begin");
            writeLine("12 dict begin");
            writeLine("begincmap");
            writeLine("/CIDSystemInfo");
            writeLine("<< /Registry (Adobe)");
            writeLine("/Ordering (UCS)");
            writeLine("/Supplement 0");
            writeLine(">> def");
            writeLine("/CMapName /Adobe-Identity-UCS def");
            writeLine("/CMapType 2 def");
            writeLine("1 begincodespacerange");
            writeLine("<0000><FFFF>");
            writeLine("endcodespacerange");

            List<GlyphMetrics> glyphs = this.font.getUsedGlyphs();

            // entries are written in blocks of at most 100 per bfrange
            int glyphCount = glyphs.size();
            int i = 0;
            for (int j = 0; j < glyphCount; j++) {
                if (i == 0) {
                    if (j != 0) {
                        writeLine("endbfrange");
                    }
                    // i counts the entries left in the current block. For example, 250 glyphs give
                    // blocks of 100, 100 and 50, each opened with its count and closed before the
                    // next.
                    i = Math.min(100, glyphCount - j);
                    writeLine(new StringBuilder().append(i).append(" beginbfrange").toString());
                }
                i--;
                GlyphMetrics g = glyphs.get(j);
                String orderHex = encodeCodePoint(g.order);
                // Source low and high are the same code. For example, order 0x41 gives
                // "<0041><0041>" followed by the encoded glyphId.
                writeLine(new StringBuilder().append(orderHex).append(orderHex).append(encodeCodePoint(g.glyphId)).toString());
            }

            writeLine("endbfrange");

            writeLine("endcmap");
            writeLine("CMapName currentdict /CMap defineresource pop");
            writeLine("end end");

            return this.buffer.toByteArray();
        } finally {
            this.buffer = null;
        }
    }

    private void writeLine(String text) {
        // Each line ends with CR LF.
        byte[] data = PdfUtils.toBytes(new StringBuilder().append(text).append("\r\n").toString());
        this.buffer.writeBytes(data);
    }

    /**
     * For example, 0x1F600 minus 65536 is 62976. 62976 / 1024 = 61 gives high 0xd83d, and 62976 %
     * 1024 = 512 gives low 0xde00, producing "[<d83dde00>]".
     */
    private String encodeCodePoint(int codePoint) {
        if (codePoint < 65536) {
            return new StringBuilder().append("<").append(toHex4(codePoint)).append(">").toString();
        }
        // split into a UTF-16 surrogate pair
        codePoint -= 65536;
        int h = 55296 + codePoint / 1024;
        int l = 56320 + (codePoint % 1024);
        return new StringBuilder().append("[<").append(toHex4(h)).append(toHex4(l)).append(">]").toString();
    }

    private static String toHex4(int i) {
        // Pads with zeros and keeps the last four lowercase digits, so 0x41 becomes "0041". Values
        // above 0xFFFF would lose their high digits, which is why larger values are split first.
        String temp = new StringBuilder().append("0000").append(Integer.toHexString(i)).toString();
        return temp.substring(temp.length() - 4);
    }
}
