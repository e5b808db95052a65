/*
 * Serves as an interior node of the page tree, holding either intermediate nodes or pages as kids.
 * Children attach themselves through addChild when they are built. The /Kids array and /Count
 * total are derived from the live child list only when the node is written, so pages added after
 * construction are still included.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class PageTree<T extends Page> extends Page {

    private final List<T> kids = new ArrayList<>();

    PageTree(DocumentWriter documentWriter, PageTree<PageTree<T>> parentTree) {
        this(documentWriter, parentTree, null);
    }

    PageTree(DocumentWriter documentWriter, PageTree<PageTree<T>> parentTree, PageArea pageArea) {

        super(documentWriter);

        put("/Type", "/Pages");

        if (parentTree != null) {
            put("/Parent", parentTree);
            parentTree.addChild(this);
        }

        if (pageArea != null) {
            // Only the root receives a page area, so its /MediaBox is inherited by every page
            // below it.
            put("/MediaBox", pageArea.getSize());
        }
    }

    @Override
    final int countPages() {

        int count = 0;

        for (Page page : kids) {
            count += page.countPages();
        }

        return count;
    }

    final boolean isFull() {
        // Ten kids make a node full; the catalog checks this before placing a new page.
        if (kids.size() >= 10) {
            return true;
        } else {
            return false;
        }
    }

    final void addChild(T page) {
        kids.add(page);
    }

    @Override
    public final void write(PdfWriter output) throws IOException {

        // only calculate all this stuff right before writing the node
        put("/Kids", new PdfArray(kids.toArray()));
        put("/Count", Integer.valueOf(countPages()));

        super.write(output);
    }
}
