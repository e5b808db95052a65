/*
 * Renders ordered lists. Most of the work happens in applyCssMarginTop: it parses the content with
 * MarkupDocument, keeps the inner list markup in html and updates the shared NumberingContext. It
 * must therefore run before writeContent, which only prints html. PDF output uses ListParser and
 * Word output uses OrderedListWordWriter. The HTML-based, EPUB and PDF paths reset lower counters
 * when "renumbered" is set.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.MarkupDocument;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.ListParser;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.word.writer.WordWriter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Ordered list renderer.
 *
 */
public final class OrderedListRenderer extends BaseElement {

    /**
     * The list items without the outer list tags, filled by applyCssMarginTop.
     */
    private String html;

    /**
     * Construct.
     */
    public OrderedListRenderer() {
        super("ol");
    }

    @Override
    protected final void applyCssMarginTop(final ExportType theExportType, final ChapterElement element) {
        super.applyCssMarginTop(theExportType, element);

        // The context returned here is shared across elements, so indent type and counters carry
        // over from one list to the next.
        final NumberingContext context = NumberingContext.currentContext();

        if (theExportType == ExportType.EDIT) {
            final MarkupDocument doc = new MarkupDocument(element.getContent());
            final String renderedHtml = doc.render();
            context.setIndentType(doc.getIndentType());

            if (!StringUtils.isEmpty(renderedHtml)) {
                // Removes a four-character opening tag and a five-character closing tag. For
                // example, "<ol><li>a</li></ol>" becomes "<li>a</li>". This requires the rendered
                // output to be at least nine characters long.
                final String trimLi = renderedHtml.substring(4);
                this.html = trimLi.substring(0, trimLi.length() - 5);
            } else {
                this.html = "<li class=\"error\"><p>ERROR: EMPTY OR ILLEGAL CONTENT</li>";
            }
        } else if (theExportType.isHtmlBased() || theExportType == ExportType.EPUB) {
            // The reset happens before the counters are read, so a renumbered list starts from the
            // reset values.
            if (element.getConfigBoolean("renumbered", false)) {
                context.resetLowerCounters(StyleType.ORDERED_LIST);
            }

            int orderedListCounter = context.getCounter(StyleType.ORDERED_LIST1);
            int orderedList2Counter = context.getCounter(StyleType.ORDERED_LIST2);
            int orderedList3Counter = context.getCounter(StyleType.ORDERED_LIST3);

            final MarkupDocument doc = new MarkupDocument(element.getContent(), true);
            // The second- and third-level counters are passed in so nested levels continue their
            // numbering from earlier lists.
            final String renderedHtml = doc.applyNumberedStart(orderedList2Counter, orderedList3Counter);
            context.setIndentType(doc.getIndentType());

            // Empty output hides the element and keeps a single empty item, so the list markup
            // stays well-formed.
            if (StringUtils.isEmpty(renderedHtml)) {
                this.setStyle("display: none");
                this.html = "<li></li>";
            } else {
                final String trimLi = renderedHtml.substring(4);
                this.html = trimLi.substring(0, trimLi.length() - 5);

                // Only HTML-based exports get a start attribute; EPUB does not. Example: with
                // counter 3, start becomes "4", or "3" when the document already applied a start.
                if (theExportType.isHtmlBased()) {
                    if (doc.isStartApplied()) {
                        orderedListCounter--;
                    }

                    this.setStart(Integer.toString(orderedListCounter + 1));
                }
            }
        }
    }

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        out.appendText(this.html);
    }

    @Override
    public final List<ContentComponent> createPdfComponents(final Chapter chapter, final Theme theme, final StyleCache styleCache) {
        final ChapterElement element = this.getElement();

        // The PDF path applies the same renumber reset but reads no counters here; ListParser
        // handles the numbering.
        if (element.getConfigBoolean("renumbered", false)) {
            NumberingContext.currentContext().resetLowerCounters(StyleType.ORDERED_LIST);
        }

        final ListParser parser = new ListParser(styleCache);

        return parser.parse(element.getContent());
    }

    @Override
    public final void writeWordContent(final WordWriter word) {
        new OrderedListWordWriter(word, this.getElement()).write();
    }
}
