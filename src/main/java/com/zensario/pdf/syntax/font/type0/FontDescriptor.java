/*
 * Fills a font descriptor from a Type 0 font's tables at construction: flags, bounding box, italic
 * angle, ascent, descent and cap height, with StemV fixed at 80. The font program stream is
 * attached as FontFile3 when the program is CFF, and as FontFile2 otherwise.
 */
package com.zensario.pdf.syntax.font.type0;

import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.structure.DocumentWriter;

public final class FontDescriptor extends PdfIndirectObject {
    public FontDescriptor(DocumentWriter parent, Type0Font font) {
        super(parent);
        put("/Type", "/FontDescriptor");
        put("/FontName", new StringBuilder("/").append(font.getBaseFontName()).toString());
        put("/Flags", Integer.valueOf(font.getFlags()));
        put("/FontBBox", font.getFontBBox());
        put("/ItalicAngle", Integer.valueOf(font.getItalicAngle()));
        put("/Ascent", Integer.valueOf(font.getAscent()));
        put("/Descent", Integer.valueOf(font.getDescent()));
        put("/CapHeight", Integer.valueOf(font.getCapHeight()));
        put("/StemV", Integer.valueOf(80));

        if (font.isCff()) {
            put("/FontFile3", new FontFile(parent, font));
        } else {
            put("/FontFile2", new FontFile(parent, font));
        }
    }
}
