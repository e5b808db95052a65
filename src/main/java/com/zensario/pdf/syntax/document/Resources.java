/*
 * Builds a page's resource dictionary. Font and image sub-dictionaries are added lazily, so pages
 * without fonts or images write neither key.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.objects.PdfDictionary;
import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.font.PdfFont;

final class Resources extends PdfDictionary {

    private PdfDictionary fonts;
    private PdfDictionary xObjects;

    Resources() {
        super();
        put("/ProcSet", PdfUtils.procSet);
    }

    final void addFont(PdfFont font) {
        if (fonts == null) {
            fonts = new PdfDictionary();
            put("/Font", fonts);
        }
        // Fonts are keyed by name, so a second font with the same name replaces the first.
        fonts.put(font.getName(), font);
    }

    final void addImage(PdfImage image) {
        if (xObjects == null) {
            xObjects = new PdfDictionary();
            put("/XObject", xObjects);
        }
        // Images are keyed by resource name; adding the same name again replaces the earlier entry.
        xObjects.put(image.getPath(), image);
    }
}
