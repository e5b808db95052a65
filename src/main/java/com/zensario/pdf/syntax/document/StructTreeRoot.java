/*
 * Builds the structure tree root together with its parent tree. Each added figure becomes a direct
 * child of the root. It is also filed in the parent tree under the page's struct-parent key, so
 * the figure is reachable both from the tree and from its page.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;

final class StructTreeRoot extends PdfIndirectObject {

    private final PdfArray kids = new PdfArray();
    private final ParentTree parentTree;

    StructTreeRoot(DocumentWriter writer) {
        super(writer);
        parentTree = new ParentTree(writer);
        put("/Type", "/StructTreeRoot");
        put("/K", kids);
        put("/ParentTree", parentTree);
    }

    final void addFigure(Page page, int structParentId, int mcid, String altText) {
        FigureElement figureElement = new FigureElement(getWriter(), this, page, mcid, altText);
        kids.add(figureElement);
        parentTree.addElement(structParentId, figureElement);
    }
}
