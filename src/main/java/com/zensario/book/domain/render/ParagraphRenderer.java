/*
 * Renders a plain paragraph as a p element, as a PDF StyledParagraph styled by the element type,
 * or through the base Word output. Each path first drops one leading backslash from the content.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.StyledParagraph;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Paragraph renderer.
 *
 */
public final class ParagraphRenderer extends BaseElement {

    private ExportType exportType;

    /**
     * Construct.
     */
    public ParagraphRenderer() {
        super("p");
    }

    @Override
    protected final void applyCssMarginTop(final ExportType theExportType, final ChapterElement theElement) {
        super.applyCssMarginTop(theExportType, theElement);
        this.exportType = theExportType;
    }

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        out.appendText(stripLeadingBackslash(element));
    }

    @Override
    public final List<ContentComponent> createPdfComponents(final Chapter chapter, final Theme theme, final StyleCache styleCache) {
        final ChapterElement element = this.getElement();
        final List<ContentComponent> errorComponents = new ArrayList<>();
        // The element type string doubles as the PDF paragraph style name.
        errorComponents.add(new StyledParagraph(stripLeadingBackslash(element), element.getType()));

        return errorComponents;
    }

    @Override
    public final void writeWordContent(final WordWriter word) {
        final ChapterElement element = this.getElement();
        // Writes the stripped text back into the element before delegating. Each call mutates the
        // element, so a second call strips again: content of two backslashes followed by x becomes
        // one backslash and x, then just x.
        element.setContent(stripLeadingBackslash(element));

        super.writeWordContent(word);
    }

    /**
     * Removes exactly one leading backslash. Null content passes through unchanged, and content
     * without a leading backslash is returned as is.
     */
    private static String stripLeadingBackslash(final ChapterElement element) {
        String content = element.getContent();

        if (content != null && content.startsWith("\\")) {
            content = content.substring(1);
        }

        return content;
    }
}
