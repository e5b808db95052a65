/*
 * Keeps the number tree that maps each page's struct-parent key to the structure elements of its
 * marked content.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;

import java.util.Map;
import java.util.TreeMap;

final class ParentTree extends PdfIndirectObject {

    private final Map<Integer, PdfArray> elementsByKey = new TreeMap<>();

    ParentTree(DocumentWriter writer) {
        super(writer);
    }

    final void addElement(int structParentId, FigureElement element) {
        PdfArray parentElement;
        // A new key rebuilds /Nums from the map, and the TreeMap keeps keys ascending as
        // number-tree /Nums entries must be. An existing key only gets the element appended to its
        // array.
        if ((parentElement = elementsByKey.get(structParentId)) == null) {
            parentElement = new PdfArray();
            elementsByKey.put(structParentId, parentElement);
            flush();
        }
        parentElement.add(element);
    }

    private void flush() {
        PdfArray nums = new PdfArray();
        for (Map.Entry<Integer, PdfArray> entry : elementsByKey.entrySet()) {
            nums.add(entry.getKey());
            nums.add(entry.getValue());
        }
        put("/Nums", nums);
    }
}
