/*
 * Builds the descendant CID font dictionary of a Type 0 font. Subtype, base font name,
 * CIDSystemInfo and the font descriptor are set at construction, based on whether the font program
 * is CFF. The default width and the /W width array are computed only at write time from the glyphs
 * the Type0Font recorded while encoding. Text encoded after write is therefore not reflected.
 */
package com.zensario.pdf.syntax.font.type0;

import com.zensario.font.GlyphMetrics;
import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.objects.PdfDictionary;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.io.IOException;

public final class CidFont extends PdfIndirectObject {
    private final Type0Font font;

    public CidFont(DocumentWriter parent, Type0Font font) {
        super(parent);
        this.font = font;
        put("/Type", "/Font");
        // CFF-based programs become CIDFontType0. Other programs become CIDFontType2 and get an
        // identity CID-to-GID map.
        if (font.isCff()) {
            put("/Subtype", "/CIDFontType0");
        } else {
            put("/Subtype", "/CIDFontType2");
        }
        put("/BaseFont", new StringBuilder("/").append(font.getBaseFontName()).toString());

        PdfDictionary cidSystemInfo = new PdfDictionary();
        cidSystemInfo.put("/Registry", "(Adobe)");
        if (this.font.isCff()) {
            cidSystemInfo.put("/Ordering", "(Identity)");
        } else {
            cidSystemInfo.put("/Ordering", "(UCS)");
        }
        cidSystemInfo.put("/Supplement", "0");
        put("/CIDSystemInfo", cidSystemInfo);

        if (!font.isCff()) {
            put("/CIDToGIDMap", "/Identity");
        }

        put("/FontDescriptor", new FontDescriptor(parent, font));
    }

    public void write(PdfWriter pdf) throws IOException {
        // The default width is the advance of glyph 0. Only glyphs whose advance differs from it
        // are listed in /W.
        int defaultWidth = this.font.getDefaultWidth();
        put("/DW", Integer.valueOf(defaultWidth));

        // consecutive codes share one width run: c [w1 w2 ...]
        StringBuilder w = new StringBuilder("[");
        boolean firstWrite = true;
        // Integer.MIN_VALUE as a sentinel ensures the first listed glyph always opens a new run.
        int lastCodePoint = -2147483648;
        for (GlyphMetrics metrics : this.font.getUsedGlyphs()) {
            int codePoint = metrics.order;
            int realWidth = metrics.advance;

            // A skipped glyph does not update lastCodePoint, so it splits runs. For example,
            // orders 5, 6, 8 with widths 500, 600, 700 and default 0 yield "[5[500 600]8[700]]".
            if (realWidth == defaultWidth) {
                continue;
            }

            if (codePoint == lastCodePoint + 1) {
                w.append(" ").append(realWidth);
            } else {
                if (!firstWrite) {
                    w.append(']');
                }
                firstWrite = false;
                w.append(codePoint).append("[").append(realWidth);
            }
            lastCodePoint = codePoint;
        }

        // When every used glyph has the default width, only "[" was written and /W is omitted.
        if (w.length() > 1) {
            w.append("]]");
            put("/W", w.toString());
        }

        super.write(pdf);
    }
}
