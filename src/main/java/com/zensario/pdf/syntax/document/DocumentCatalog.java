/*
 * Builds the PDF catalog and owns the page sequence, outline, page labels and structure tree. The
 * constructor makes a root page node that carries the page size and a first intermediate node
 * beneath it. addPage fills intermediate nodes in turn, keeps a flat page list and a next-page
 * chain, and starts a new intermediate node when the current one is full. The outline, labels and
 * structure tree reach the catalog only when first requested.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfDictionary;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.interactive.OutlineEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DocumentCatalog extends PdfIndirectObject {

    private final PageTree<PageTree<Page>> pageTreeRoot;
    private final List<Page> pageList = new ArrayList<>();
    private PageTree<Page> currentPageTree;
    private Page lastPage;
    private OutlineEntry outlines;
    private PageLabels pageLabels;
    private StructTreeRoot structTreeRoot;

    public DocumentCatalog(DocumentWriter documentWriter, PageArea pageArea) {

        super(documentWriter);

        put("/Type", "/Catalog");
        pageTreeRoot = new PageTree<>(documentWriter, null, pageArea);
        put("/Pages", pageTreeRoot);
        currentPageTree = new PageTree<>(documentWriter, pageTreeRoot);
    }

    public final List<Page> getPages() {
        return pageList;
    }

    public final Page getLastPage() {
        return lastPage;
    }

    /**
     * Page numbers are 1-based in call order. Since a node holds ten pages, page 11 is the first
     * one placed under a second intermediate node.
     */
    public final Page addPage() {

        if (currentPageTree.isFull()) {
            currentPageTree = new PageTree<>(getWriter(), pageTreeRoot);
        }

        Page newPage = new Page(getWriter(), currentPageTree, pageList.size() + 1);
        pageList.add(newPage);

        if (lastPage != null) {
            lastPage.setNext(newPage);
        }

        lastPage = newPage;
        return newPage;
    }

    /**
     * /PageMode /UseOutlines makes viewers open with the outline panel shown.
     */
    public final OutlineEntry getOutlines() {
        if (outlines == null) {
            outlines = new OutlineEntry(getWriter());
            put("/Outlines", outlines);
            put("/PageMode", "/UseOutlines");
        }
        return outlines;
    }

    public final void setPageLabelStart(int startNumber) {
        if (startNumber > 0) {
            pageLabels = new PageLabels(startNumber);
            put("/PageLabels", pageLabels);
        }
    }

    public final String getPageLabel(Page page) {
        if (pageLabels == null) {
            // Without labels, English digit grouping turns page 1234 into "1,234".
            return String.format(Locale.ENGLISH, "%,d", page.getPageNumber());
        } else {
            return pageLabels.formatLabel(page);
        }
    }

    public final void addStructureElement(Page page, int structParentId, int mcid, String alt) {
        // The first element added also flags the document as tagged through /MarkInfo.
        if (structTreeRoot == null) {
            structTreeRoot = new StructTreeRoot(getWriter());
            put("/StructTreeRoot", structTreeRoot);
            PdfDictionary markInfo = new PdfDictionary();
            markInfo.put("/Marked", Boolean.TRUE);
            put("/MarkInfo", markInfo);
        }
        structTreeRoot.addFigure(page, structParentId, mcid, alt);
    }
}
