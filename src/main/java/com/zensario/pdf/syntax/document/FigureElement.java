/*
 * Builds one /Figure structure element. Its parent is the structure tree root, it carries
 * alternate text, and a marked-content reference points it at the numbered marked content on its
 * page.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.objects.PdfString;

final class FigureElement extends PdfIndirectObject {

    FigureElement(DocumentWriter documentWriter, StructTreeRoot structTreeRoot, Page page, int mcid, String altText) {
        super(documentWriter);
        put("/Type", "/StructElem");
        put("/S", "/Figure");
        put("/P", structTreeRoot);
        put("/Pg", page);
        put("/Alt", new PdfString(altText));
        put("/K", new MarkedContentReference(page, mcid));
    }
}
