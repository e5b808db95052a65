/*
 * Produces the table of contents in two passes. layoutEntries adds each entry as a justified
 * paragraph to the document flow, puts spacers between groups and records the entry's page and y.
 * writeEntries, run afterwards, draws a dot leader, a link annotation over the entry's line and
 * its right-aligned page number taken from the entry's destination. Entries keep insertion order
 * by label, and a repeated label replaces the earlier entry but keeps its position. writeEntries
 * reads the page, y, paragraph and cached style set during layoutEntries, so that pass must come
 * first.
 */
package com.zensario.pdf.component.toc;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.SpacerElement;
import com.zensario.pdf.component.text.JustifiedText;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.content.TextWriter;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.pdf.syntax.interactive.LinkAnnotation;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.theme.numbering.NumberingContext;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PostProcessor {
    private final PageArea pageArea;
    private final DocumentWriter writer;
    private final DocumentFlow flow;
    private final Map<String, TocEntry> entries = new LinkedHashMap<String, TocEntry>();
    private final boolean compact;

    PostProcessor(PdfDocumentBuilder document, boolean compact) {
        pageArea = document.getPageArea();
        writer = document.getContentStream();
        flow = document.getRenderer();
        this.compact = compact;
    }

    final void addEntry(String label, TocEntry e) {
        entries.put(label, e);
    }

    public final void layoutEntries() {
        OutlineType prevCategory = null;
        final NumberingContext ctx = NumberingContext.currentContext();
        for (TocEntry e : entries.values()) {
            final OutlineType category = e.getCategory();
            // a gap separates front matter, chapters and back matter
            if (prevCategory != null && category != null && prevCategory != OutlineType.BACK_MATTER) {
                if (prevCategory == OutlineType.FRONT_MATTER && category == OutlineType.CHAPTER) {
                    flow.addElement(new SpacerElement(10.0f));
                } else if (prevCategory == OutlineType.CHAPTER && category == OutlineType.BACK_MATTER) {
                    flow.addElement(new SpacerElement(10.0f));
                }
                prevCategory = category;
            } else if (prevCategory == null) {
                prevCategory = category;
            }
            // The numbering context's source name is set to the entry key before the entry's style
            // and paragraph are built.
            ctx.setSourceName(e.getKey());
            final ComputedStyle style = e.resolveStyle(flow);
            // The paragraph width leaves room, in the entry's own style, for the text "9,999" as
            // the page-number column.
            final float width = pageArea.getContentWidth() - style.measureText("9,999");
            final JustifiedText para = new JustifiedText(e.getText(), style, width);
            e.setParagraph(para);
            flow.addElement(para);
            // Page and y are read after addElement, so they are the flow position after this
            // paragraph. writeEntries offsets the leader and number from that y.
            e.setPage(flow.getPage());
            e.setY(flow.getCurrentY());
        }
        // In compact mode the flow moves 50 units after the last entry.
        if (compact) {
            flow.moveBy(0, -50.0f);
        }
    }

    public final void writeEntries() {
        for (TocEntry toc : entries.values()) {
            final float width = toc.computeSize();
            final ComputedStyle style = toc.resolveStyle(flow);
            final Page page = toc.getPage();
            final TextWriter content = page.getContentsShape();

            // dot leader between the entry text and the page number
            final String text = ". ";
            // The number column is as wide as the count of document nodes formatted with grouping,
            // such as 1234 giving "1,234", plus 5. Locale.ENGLISH fixes the comma separator.
            final float numberWidth = style.measureText(String.format(Locale.ENGLISH, "%,d", writer.getDocumentNodes().size())) + 5;
            final float diff = pageArea.getContentWidth() - width - numberWidth;
            final StringBuilder leader = new StringBuilder();
            // The leader repeats ". " as often as it fits whole. For example, a gap of 100 and a
            // unit width of 5 give 20 repeats. A negative gap casts to 0 or less and yields no
            // leader.
            final int repeat = (int) (diff / style.measureText(text));
            for (int i = 0; i < repeat; i++) {
                leader.append(text);
            }
            final float leaderWidth = style.measureText(leader.toString());
            // The leader is right-aligned so that it ends where the number column begins.
            final float pagePenX = pageArea.getLeftPosition(page) + pageArea.getContentWidth() - numberWidth - leaderWidth;
            // The pen x is saved and restored so writing the leader doesn't move the shared page
            // writer.
            final float xSaved = content.getPenX();
            content.setY(toc.getY() + 4);
            content.setX(pagePenX);
            content.showText(leader.toString(), style);
            content.setX(xSaved);

            final Page pageRef = toc.getPage();
            final ComputedStyle newStyle = toc.resolveStyle(flow);
            final TextWriter writer2 = pageRef.getContentsShape();
            final float y = toc.getY();
            final Destination destination = writer.findDestination(toc.getKey());
            // The link rectangle spans the full content width, from the entry's y up by one font
            // size.
            final PdfRectangle rectangle = new PdfRectangle(pageArea.getLeftPosition(pageRef), y, pageArea.getLeftPosition(pageRef) + pageArea.getContentWidth(), y + newStyle.getFontSize());
            final LinkAnnotation annotation = new LinkAnnotation(writer, rectangle);
            annotation.put("/Dest", destination);
            pageRef.addAnnotation(annotation);
            // An entry without a destination shows "#" in place of a page number.
            final String pageNumber = destination == null ? "#" : destination.getPageRef();
            // The page number is right-aligned at the content area's right edge.
            final float answerWidth = pageArea.getLeftPosition(pageRef) + pageArea.getContentWidth() - newStyle.measureText(pageNumber);
            final float answerXSaved = writer2.getPenX();
            writer2.setY(toc.getY() + 2);
            writer2.setX(answerWidth);
            writer2.showText(pageNumber, newStyle);
            writer2.setX(answerXSaved);
        }
    }
}
