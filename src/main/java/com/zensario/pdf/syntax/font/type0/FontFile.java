/*
 * Stream holding a Type 0 font's subset program. readContent takes it from getSubsetFontFile, so
 * it covers only glyphs recorded by encoding at the time it is called. CFF programs are tagged
 * with subtype CIDFontType0C.
 */
package com.zensario.pdf.syntax.font.type0;

import com.zensario.pdf.syntax.objects.PdfStream;
import com.zensario.pdf.syntax.structure.DocumentWriter;

public final class FontFile extends PdfStream {

    private final Type0Font font;

    public FontFile(DocumentWriter parent, Type0Font font) {
        super(parent);
        this.font = font;

        if (font.isCff()) {
            put("/Subtype", "/CIDFontType0C");
        }
    }

    protected byte[] readContent() {
        return this.font.getSubsetFontFile();
    }
}
