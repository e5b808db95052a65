/*
 * Drives page-by-page PDF layout. Components go to addElement, which works out the gap from the
 * previous component, moves the pen on the current page's text writer and lets the component place
 * itself. While placing, components call back into cannotFit, moveBy, takePage and the annotation
 * methods. Pages come from the document writer: either the next linked page or a fresh root page.
 * Footnotes gathered while placing are laid out whenever a page is left and once more on close.
 * Styles must be set with setFontRegistry before lookups, and close runs last.
 */
package com.zensario.pdf.component;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.component.footnote.FootnoteCollection;
import com.zensario.pdf.component.footnote.FootnoteRenderer;
import com.zensario.pdf.component.footnote.FootnoteText;
import com.zensario.pdf.component.floating.FloatingImage;
import com.zensario.pdf.component.index.IndexElement;
import com.zensario.pdf.component.index.IndexException;
import com.zensario.pdf.component.index.IndexRenderer;
import com.zensario.pdf.component.index.InteractiveIndexEntry;
import com.zensario.pdf.component.link.LinkMarker;
import com.zensario.pdf.component.table.TableLayout;
import com.zensario.pdf.component.toc.PostProcessor;
import com.zensario.pdf.element.Line;
import com.zensario.pdf.element.token.Marker;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleCache;
import com.zensario.pdf.style.TableStyleSet;
import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.pdf.syntax.interactive.LinkAnnotation;
import com.zensario.pdf.syntax.interactive.OutlineBuilder;
import com.zensario.pdf.syntax.interactive.OutlineEntry;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class DocumentFlow implements Closeable {
    private PageArea pageContext;
    private final DocumentWriter registry;
    private final LayoutCursor cursor;
    private ColumnLayout columnLayout;
    /**
     * Current page; null until getPage or a page change first lays one out, and every pen accessor
     * goes through getPage, so the first page is created on demand.
     */
    private Page page;
    /**
     * Last component placed; null at the start and after every page change, which makes the next
     * component's spacing follow the first-element rules in addElement.
     */
    private ContentComponent currentElement;

    /**
     * Post-processors collected by addPostProcessor, run in insertion order by close.
     */
    private final List<PostProcessor> closeables;
    private OutlineBuilder outlineTree;
    /**
     * footnotes collects notes met in normal flow and lays them out per page; endnotes holds notes
     * met inside a kept-together table until they are placed just under it.
     */
    private final FootnoteRenderer footnotes;
    private final FootnoteCollection endnotes;
    private final IndexRenderer notes;
    private StyleCache fontRegistry;
    private final FloatArea floatArea;
    /**
     * Spacing applied before the last placed element; restored when a page is flushed.
     */
    private float lastElementHeight;

    /**
     * When true, a TableLayout is placed in nested numbering mode and its notes are printed
     * beneath it rather than by the page footnote renderer.
     */
    private boolean keepTogether;
    /**
     * True only while such a table is being placed; addAnnotation uses it to route footnote boxes
     * to endnotes.
     */
    private boolean inFootnote;

    private final PdfDocumentBuilder document;

    public DocumentFlow(PdfDocumentBuilder document) {
        this.document = document;
        pageContext = document.getPageArea();
        registry = document.getContentStream();
        cursor = new LayoutCursor(pageContext.getContentBottom());
        closeables = new ArrayList<>();
        footnotes = new FootnoteRenderer(this, cursor);
        endnotes = new FootnoteCollection();
        notes = new IndexRenderer(this);
        floatArea = new FloatArea(this);
    }

    public final PdfDocumentBuilder getDocument() {
        return this.document;
    }

    public final PageArea getPageContext() {
        return this.pageContext;
    }

    /**
     * Replaces the page area used for widths, content top and positions, so elements and page
     * changes after this call use the new one.
     */
    public final void addNote(PageArea pageArea) {
        this.pageContext = pageArea;
    }

    public final LayoutCursor getCursor() {
        return this.cursor;
    }

    public final StyleCache getFontRegistry() {
        return this.fontRegistry;
    }

    public final void setFontRegistry(StyleCache styleCache) {
        this.fontRegistry = styleCache;
        // The footnote renderer is initialized only after the registry is assigned.
        footnotes.initialize();
    }

    /**
     * Both lookups need setFontRegistry to have been called first; with no registry the call
     * throws NullPointerException.
     */
    public final ComputedStyle findFont(String fontName) {
        return this.fontRegistry.getStyle(fontName);
    }

    public final TableStyleSet findStyle(String styleName) {
        return fontRegistry.getTableStyle(styleName);
    }

    public final FloatArea getFloatArea() {
        return this.floatArea;
    }

    /**
     * Pending footnotes are laid out on the page being left before the pen moves on; unlike
     * flushPage, the gap added before the last element is not given back.
     */
    public final Page takePage() {
        this.currentElement = null;
        if (page != null) {
            this.footnotes.layout();
        }
        layoutCurrentPage();
        return page;
    }

    /**
     * With the flag set, the gap added above the last element is undone before the page change,
     * e.g. a 7-point gap moves the pen back up by 7 and is reset to 0.
     */
    public final Page takePageWithSpacing(boolean givenPage) {
        if (givenPage && this.lastElementHeight > 0.0f) {
            moveBy(0.0f, this.lastElementHeight);
            this.lastElementHeight = 0.0f;
        }
        return takePage();
    }

    /**
     * Behaves like takePageWithSpacing(true): the last gap is always undone.
     */
    public final Page flushPage() {
        this.currentElement = null;
        if (this.lastElementHeight > 0.0f) {
            moveBy(0.0f, this.lastElementHeight);
            this.lastElementHeight = 0.0f;
        }
        if (this.page != null) {
            this.footnotes.layout();
        }

        layoutCurrentPage();
        return this.page;
    }

    public final Page getPage() {
        if (this.page == null) {
            layoutCurrentPage();
        }
        return this.page;
    }

    public final Page nextPage() {
        return this.registry.getInfoNode();
    }

    public final void setPage(Page page) {
        this.page = page;
    }

    /**
     * Moves to the following page (or a new root page), keeping the horizontal pen offset
     * relative to the page's top position.
     */
    private void layoutCurrentPage() {
        // Float.MAX_VALUE marks that there is no previous page, so no horizontal offset is carried
        // over.
        float topOffset;
        if (this.page == null || this.page.getNext() == null) {
            topOffset = Float.MAX_VALUE;
            if (this.page != null) {
                topOffset = getPage().getContentsShape().getPenX() - this.pageContext.getTopPosition(this.page);
            }
            float yPosition = this.pageContext.getContentTop();
            // With no following page a root page is fetched and the float area cleared; this move
            // is not corrected by the new page's current pen, unlike the branch below.
            this.page = this.registry.getRootNode();
            this.floatArea.clear();
            moveBy(topOffset == Float.MAX_VALUE ? this.pageContext.getTopPosition(this.page) : topOffset + this.pageContext.getTopPosition(this.page), yPosition);
            return;
        }
        // Keeps the pen's horizontal offset from the page's top position and targets the content
        // top, then turns both targets into a relative move from the next page's pen.
        topOffset = getPage().getContentsShape().getPenX() - this.pageContext.getTopPosition(this.page);
        float yPosition2 = this.pageContext.getContentTop();
        this.page = this.page.getNext();
        // E.g. offset 20, next page top position 50 and its pen X at 10 give a move of 60.
        float xPosition = (topOffset + this.pageContext.getTopPosition(this.page)) - getPage().getContentsShape().getPenX();
        moveBy(xPosition, yPosition2 - getPage().getContentsShape().getPenY());
    }

    public final void addElement(ContentComponent componentToAdd) {
        componentToAdd.setLayout(this);
        if (componentToAdd instanceof FloatingImage) {
            FloatingImage floatingImage = (FloatingImage) componentToAdd;
            if (floatingImage.isFloating()) {
                // Usable width after indentations: content width 500 minus 20 and 30 gives 450,
                // and a 350-wide image (ratio about 0.78) exceeds 0.7, so it stops floating.
                float pageContexts = this.pageContext.getContentWidth() - floatingImage.getIndentation() - floatingImage.getRightIndentation();
                if ((floatingImage.getImageLayout(pageContexts).getWidth() / pageContexts) > 0.7f) {
                    floatingImage.setFloatType(FloatType.NONE);
                }
            }
        }
        // Spacing between the previous element and this one
        float advanceBetween;
        // The first element gets no gap, except a title-level outline entry, which falls through
        // to the last branch and takes its own space-before.
        if (this.currentElement == null
                && !(componentToAdd instanceof com.zensario.pdf.component.text.OutlineEntry && ((com.zensario.pdf.component.text.OutlineEntry) componentToAdd).isTitleLevel())) {
            advanceBetween = 0.0f;
        } else if (this.currentElement != null && isFloatingElement(this.currentElement)) {
            advanceBetween = 0.0f;
        } else if (this.currentElement != null && isFloatingElement(componentToAdd)) {
            float spaceAfter = this.currentElement.getSpaceAfter();
            advanceBetween = spaceAfter == 0.0f ? getAdvanceBetween(componentToAdd) : spaceAfter;
        } else {
            // Spacing collapses: positive values take the larger of the two, e.g. before 6 and
            // previous after 10 gives 10; a negative space-before is added instead, so -4 with 10
            // gives 6. A zero result falls back to half the line height.
            float spaceBefore = componentToAdd.getSpaceBefore();
            if (this.currentElement != null) {
                if (spaceBefore < 0.0f) {
                    spaceBefore += this.currentElement.getSpaceAfter();
                } else {
                    spaceBefore = Math.max(spaceBefore, this.currentElement.getSpaceAfter());
                }
            }
            advanceBetween = spaceBefore == 0.0f ? getAdvanceBetween(componentToAdd) : spaceBefore;
        }
        if (advanceBetween > 0.0f) {
            moveBy(0.0f, -advanceBetween);
        }
        // Stored even when zero, so a later flush undoes exactly what was applied.
        this.lastElementHeight = advanceBetween;
        // Only a table placed while keepTogether is set gets nested numbering and collects its
        // notes locally.
        boolean invokePlaceIn = (!this.keepTogether || !(componentToAdd instanceof TableLayout)) ? false : true;
        if (invokePlaceIn) {
            NumberingContext.currentContext().enableNestedMode();
            this.inFootnote = true;
        }
        componentToAdd.placeIn(this.pageContext.getContentWidth());
        if (invokePlaceIn) {
            NumberingContext.currentContext().disableNestedMode();
            // Collected notes go under the table: 10 points of gap, then each note followed by 5
            // points, indented when the table is.
            if (this.endnotes.hasItems()) {
                moveBy(0.0f, -10.0f);
                for (ContentComponent footnotesElement : this.endnotes.toElements()) {
                    if (componentToAdd.isIndented()) {
                        footnotesElement.setIndented();
                    }
                    footnotesElement.setLayout(this);
                    footnotesElement.placeIn(this.pageContext.getContentWidth());
                    moveBy(0.0f, -5.0f);
                }
            }
            this.inFootnote = false;
            if (this.endnotes != null) {
                this.endnotes.clear();
            }
        }
        this.currentElement = componentToAdd;
    }

    private static float getAdvanceBetween(ContentComponent elementToPlace) {
        ComputedStyle style = elementToPlace.getStyle();
        if (style == null) {
            return 0.0f;
        }
        // E.g. a line height of 14 gives a gap of 7; with no style the gap is 0.
        float advanceBetween = style.getLineHeight() / 2.0f;
        return advanceBetween;
    }

    private static boolean isFloatingElement(ContentComponent componentToLayout) {
        if ((componentToLayout instanceof FloatingImage) && ((FloatingImage) componentToLayout).isFloating()) {
            return true;
        }
        return false;
    }

    /**
     * Starts a column layout with the given column count and returns one column's width;
     * endMeasure applies and drops it, so the two calls come in pairs.
     */
    public final float beginMeasure(int columnCount) {
        this.columnLayout = new ColumnLayout(this, columnCount);
        return this.columnLayout.getColumnWidth();
    }

    public final void endMeasure() {
        if (this.columnLayout != null) {
            this.columnLayout.apply();
            this.columnLayout = null;
        }
    }

    public final boolean cannotFit(float heightNeeded) {
        // Does not fit when there is no page yet; inside a column layout an overflow first moves on
        // to the next column, and only an overflow of the last column counts.
        boolean next = true;
        if (this.page != null) {
            // The target Y is the pen minus the needed height, checked against the cursor's limit
            // for this page.
            next = this.cursor.overflows(this.page, getPage().getContentsShape().getPenY() - heightNeeded);
        }
        if (next && this.columnLayout != null) {
            next = this.columnLayout.next();
        }
        return next;
    }

    public final float getCurrentX() {
        return getPage().getContentsShape().getPenX();
    }

    public final float getCurrentY() {
        return getPage().getContentsShape().getPenY();
    }

    public final void setCurrentX(float currentX) {
        getPage().getContentsShape().setX(currentX);
    }

    public final void setCurrentY(float currentY) {
        getPage().getContentsShape().setY(currentY);
    }

    /**
     * Moves are relative to the pen of the current page's text writer.
     */
    public final void moveBy(float moveX, float moveY) {
        getPage().getContentsShape().moveBy(moveX, moveY);
    }

    public final TextWriter getCursorPosition() {
        return getPage().getContentsShape();
    }

    public final GraphicsWriter getCursorMetrics() {
        return getPage().getContentsColor();
    }

    public final void addIndex(IndexElement indexElement) {
        this.notes.render(indexElement);
    }

    public final void addPostProcessor(PostProcessor finalizer) {
        this.closeables.add(finalizer);
    }

    /**
     * Returns null until an outline entry has been added.
     */
    public final OutlineEntry findOutlineItem(Page destinationPage, OutlineType destinationView) {
        if (this.outlineTree == null) {
            return null;
        }
        return this.outlineTree.findEntry(destinationPage, destinationView);
    }

    public final Destination addOutline(String leadText, String baseTitle, OutlineType itemType) {
        if (this.outlineTree == null) {
            this.outlineTree = new OutlineBuilder(document);
        }

        // Title entries pass the content top as the destination offset; others pass
        // Float.MAX_VALUE, which createDestination turns into 30 above the pen.
        float baseTitleLevel = itemType.isTitle() ? pageContext.getContentTop() : Float.MAX_VALUE;
        Destination linkTarget = createDestination(leadText, baseTitleLevel);
        this.outlineTree.addEntry(baseTitle, itemType, linkTarget, null, null);
        return linkTarget;
    }

    public final Destination addOutlineWithDestination(String leadText, String baseTitle, OutlineType itemType, String subtitle, String author) {
        if (this.outlineTree == null) {
            this.outlineTree = new OutlineBuilder(document);
        }

        float baseTitleLevel = itemType.isTitle() ? pageContext.getContentTop() : Float.MAX_VALUE;
        Destination linkTarget = createDestination(leadText, baseTitleLevel);
        this.outlineTree.addEntry(baseTitle, itemType, linkTarget, subtitle, author);
        return linkTarget;
    }

    /**
     * Handles up to three kinds of marks on a line; a line without content is skipped, and the
     * footnote case returns early, so a line with a footnote box never adds an index entry.
     */
    public final void addAnnotation(Line A_line, float contentBoxHeight) {
        Marker contentBox = A_line.getContent();
        if (contentBox == null) {
            return;
        }
        if (A_line.isWrappable()) {
            LinkMarker glyphs = A_line.getGlyphs();
            PdfRectangle diamond = A_line.getBounds(contentBoxHeight, getCurrentY());
            LinkAnnotation annotation = new LinkAnnotation(this.registry, diamond);
            annotation.setTarget(glyphs);
            getPage().addAnnotation(annotation);
        }
        // A footnote box gets a link to the note's key and is queued as an endnote inside a
        // kept-together table, otherwise as a page footnote.
        if (A_line.hasBox()) {
            FootnoteText shape = A_line.getShape();
            PdfRectangle diamond = A_line.getBounds(contentBoxHeight, getCurrentY());
            LinkAnnotation annotation = new LinkAnnotation(this.registry, diamond);
            annotation.setDestinationName(shape.getKey());
            getPage().addAnnotation(annotation);
            if (this.inFootnote) {
                this.endnotes.addItem(shape);
            } else {
                this.footnotes.addItem(shape);
            }
            // The destination for the note is placed twice the box height above the pen.
            createDestination("footnote_" + shape.getKey(), diamond.getHeight() * 2.0f);
            return;
        }
        // Index entries get a destination with a random hex name placed one font size above the
        // pen, e.g. 12-point text at pen Y 500 gives Y 512.
        if (A_line.isNewline()) {
            IndexException indexEntryName = A_line.getTextBlock();
            float indexOffset = A_line.getContext().getFontSize();
            this.notes.addEntry(indexEntryName, new InteractiveIndexEntry(createDestination(AppUtils.generateRandomHex(), indexOffset)));
        }
    }

    public final Destination createAnchor(String name) {
        return createDestination(name, Float.MAX_VALUE);
    }

    /**
     * Destination Y is the pen plus the offset, or plus 30 for Float.MAX_VALUE, e.g. pen 400 gives
     * 430; the destination is registered with the content stream under its name.
     */
    private Destination createDestination(String name, float offset) {
        float yOffset;
        if (offset == Float.MAX_VALUE) {
            yOffset = getCurrentY() + 30.0f;
        }
        else {
            yOffset = getCurrentY() + offset;
        }
        Destination forms = new Destination(name, getPage(), yOffset);
        document.getContentStream().registerDestination(name, forms);
        return forms;
    }

    public final void setKeepTogether(boolean keeptogether) {
        this.keepTogether = keeptogether;
    }

    @Override
    public final void close() {
        // Post-processors run before the last page's footnotes are laid out.
        for (PostProcessor item : this.closeables) {
            item.writeEntries();
        }
        this.footnotes.layout();
    }
}
