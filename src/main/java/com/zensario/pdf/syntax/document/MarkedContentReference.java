/*
 * Builds the dictionary that ties a structure element to one marked-content id on one page.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.syntax.objects.PdfDictionary;

final class MarkedContentReference extends PdfDictionary {

    MarkedContentReference(Page page, int mcid) {
        super();
        put("/Type", "/MCR");
        put("/Pg", page);
        put("/MCID", mcid);
    }
}
