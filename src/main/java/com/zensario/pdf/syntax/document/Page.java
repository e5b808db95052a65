/*
 * Represents one PDF page object with its resource dictionary. The package constructor links the
 * page into its page-tree parent. Content streams, the annotation array and the /StructParents key
 * are created only on first use, so a page that is never drawn on or tagged writes none of them.
 * nextMarkedContentId hands out per-page marked-content ids and registers each one with the
 * document writer. Structure elements later reference these ids together with the page.
 */
package com.zensario.pdf.syntax.document;

import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.content.PageContents;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.interactive.LinkAnnotation;

public class Page extends PdfIndirectObject {

    private PageType pageType;
    private Resources resources;
    private PageContents contents;
    private int pageNumber;
    private PdfArray annotations;
    private float footnoteTop;
    private Page next;
    private Integer structParentId;
    private int markedContentCount;

    /**
     * This constructor leaves pageNumber at 0 and puts no /Type or /Resources. PageTree nodes are
     * built through it.
     */
    public Page(DocumentWriter documentWriter) {
        super(documentWriter);
    }

    Page(DocumentWriter documentWriter, PageTree<Page> parentNode, int pageNumber) {

        super(documentWriter);
        this.pageNumber = pageNumber;
        put("/Type", "/Page");
        put("/Parent", parentNode);
        // The page registers itself with its parent node, so that node's /Kids and /Count include
        // it when written.
        parentNode.addChild(this);

        resources = new Resources();
        put("/Resources", resources);
    }

    public final int getPageNumber() {
        return pageNumber;
    }

    public final String getPageLabel() {
        return getWriter().describeNode(this);
    }

    /**
     * A page with no type set is never a first page.
     */
    public final boolean isFirstPage() {
        if (pageType != null && pageType.isFirstPage()) {
            return true;
        } else {
            return false;
        }
    }

    public final PageType getPageType() {
        return pageType;
    }

    public final void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public final Page getNext() {
        return next;
    }

    final void setNext(Page next) {
        this.next = next;
    }

    int countPages() {
        return 1;
    }

    /**
     * Pages from the one-argument constructor keep number 0 and so count as even.
     */
    public final boolean isEvenPage() {
        if (pageNumber % 2 == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void addFont(PdfFont font) {
        resources.addFont(font);
    }

    public final void addImage(PdfImage image) {
        resources.addImage(image);
    }

    public final void addAnnotation(LinkAnnotation annotation) {
        if (annotations == null) {
            annotations = new PdfArray();
            put("/Annots", annotations);
        }
        annotations.add(annotation);
    }

    /**
     * Each accessor below goes through ensureContents, so whichever is called first adds /Contents
     * to the page.
     */
    public final boolean getContentsFlag() {
        return ensureContents().checkNumbered();
    }

    public final GraphicsWriter getContentsColor() {
        return ensureContents().getBorders();
    }

    public final TextWriter getContentsShape() {
        return ensureContents().getText();
    }

    public final GraphicsWriter getContentsStroke() {
        return ensureContents().getBackground();
    }

    public final GraphicsWriter getContentsText() {
        return ensureContents().getShadow();
    }

    public final TextWriter getContentsPath() {
        return ensureContents().getOverlayText();
    }

    public final GraphicsWriter getContentsImage() {
        return ensureContents().getFigures();
    }

    private PageContents ensureContents() {
        if (contents == null) {
            contents = new PageContents(this);
            put("/Contents", contents);
        }
        return contents;
    }

    /**
     * The y where the footnote area starts; 0 means unset.
     */
    public final boolean hasFootnoteTop() {
        // The check uses exact float comparison, so any nonzero value, negative included, counts
        // as set.
        if (footnoteTop != 0.0f) {
            return true;
        } else {
            return false;
        }
    }

    public final int nextMarkedContentId(String mapRole) {

        // Ids start at 0 and rise by one per call on this page: the first call returns 0, the
        // second returns 1.
        int mcid = markedContentCount++;

        // The struct-parent key is drawn from the writer's object-number sequence once per page
        // and reused for every later id on that page.
        if (structParentId == null) {
            structParentId = getWriter().nextObjectNumber();
            put("/StructParents", structParentId);
        }

        getWriter().setNodeValue(this, structParentId, mcid, mapRole);

        return mcid;
    }

    public final float getFootnoteTop() {
        return footnoteTop;
    }

    public final void setFootnoteTop(float footnoteTop) {
        this.footnoteTop = footnoteTop;
    }
}
