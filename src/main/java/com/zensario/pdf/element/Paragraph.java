package com.zensario.pdf.element;

import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.render.HtmlLinkRewriter;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.table.TableLayout;
import com.zensario.pdf.style.ComputedStyle;

import java.util.List;

/**
 * Text element that wraps lines to the available width.
 * 
 * <p>
 * Accepts text input (usually HTML with inline style tags) and caches the converted
 * {@link TextFragment} items and the laid out {@link TextLine} instances.
 * </p>
 *
 * @see DocumentFlow
 * @see TextLine
 */
public class Paragraph extends ContentComponent {

    private String text;
    private List<TextFragment> items;
    private List<TextLine> lines;
    private boolean hyphenated;

    /**
     * Creates a new paragraph with the given text.
     *
     * @param text Initial paragraph text (HTML or plain text)
     */
    public Paragraph(String text) {
        this.text = text;
    }

    /**
     * Creates a new paragraph with styling.
     *
     * @param text  Paragraph text
     * @param style Computed style for text formatting
     */
    public Paragraph(String text, ComputedStyle style) {
        this(text, style, false);
    }

    /**
     * Creates a new paragraph with styling.
     *
     * @param text        Paragraph text
     * @param style       Computed style
     * @param hyphenation Flag passed to the HTML converter
     */
    public Paragraph(String text, ComputedStyle style, boolean hyphenation) {
        super(style);
        this.text = text;
        this.hyphenated = hyphenation;
    }

    /**
     * A paragraph made without a style takes the "normal" style.
     */
    @Override
    protected void init() {
        if (style == null) {
            setStyle(lookupStyle("normal"));
        }
    }

    /**
     * Returns a text.
     *
     * @return Text.
     */
    public final String getText() {
        return text;
    }

    /**
     * Returns a list of text fragments.
     *
     * @return List of text fragments.
     */
    final List<TextFragment> getItems() {
        if (items == null) {
            // The HTML rewrite runs before conversion and replaces the stored text, so getText and
            // toString return the rewritten form once items have been built.
            text = new HtmlLinkRewriter(ExportType.PDF).rewriteHtml(text);
            // Items are built only once; text appended after this point is not reflected until
            // items is reset, and nothing in this class resets it.
            items = new HtmlElementConverter(hyphenated).convert(text, style);
        }
        return items;
    }

    /**
     * Returns the text lines for the given width, building them on first use.
     *
     * @return Text lines.
     */
    public final List<TextLine> layoutLines(float maxWidth) {
        // Lines are cached after the first call, so a later call with a different maxWidth returns
        // lines laid out for the first width until clearLines is called.
        if (lines == null) {
            lines = new LineBuilder(this, maxWidth).buildLines();
        }
        return lines;
    }

    /**
     * Draws a paragraph on a PDF document.
     *
     * @param document target document
     * @param maxWidth maximum paragraph width.
     */
    public void draw(DocumentFlow document, float maxWidth) {
        draw(document, maxWidth, null);
    }

    /**
     * Draws a paragraph on a PDF document.
     *
     * @param document target document
     * @param maxWidth maximum paragraph width.
     */
    public final void draw(DocumentFlow document, float maxWidth, TableLayout table) {

        LineRenderer renderer = new LineRenderer();

        // A done paragraph renders against itself as the collector, a table layout renders against
        // the table, and otherwise decorations are drawn directly.
        if (isDone()) {
            renderer.render(document, layoutLines(maxWidth), this);
        } else {
            if (table != null) {
                renderer.render(document, layoutLines(maxWidth), table);
            } else {
                renderer.render(document, layoutLines(maxWidth));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final float getHeight() {
        // The summed line heights; layoutLines has to have run first.
        if (lines == null) {
            throw new IllegalStateException("call_get_lines_before_calling_get_height");
        }

        float height = 0;
        for (TextLine line : lines) {
            height += line.ascentHeight();
        }

        return height;
    }

    /**
     * Sums the heights of the lines laid out for the given width.
     */
    @Override
    public final float measureSpace(float availableWidth) {
        float height = 0;
        // Builds and caches lines on first use, so measuring fixes the width that later drawing
        // will use.
        for (TextLine line : layoutLines(availableWidth)) {
            height += line.ascentHeight();
        }

        return height;
    }

    /**
     * Checks the paragraph against the given position.
     *
     * @param y Absolute Y-coordinate on PDF document.
     * @param availableWidth available width
     * @return Result of {@link PdfUtils#firstLineFits}.
     */
    @Override
    public final boolean accept(float y, float availableWidth) {
        return PdfUtils.firstLineFits(this, y);
    }

    /**
     * Appends a text.
     *
     * @param text text to append
     */
    public final void appendText(String text) {
        // Appending changes only the raw text; cached items and lines stay as they were.
        this.text += text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void layoutContent(float maxWidth) {
        // Laying out the content draws it immediately onto this component's layout.
        draw(layout, maxWidth);
    }

    protected final void clearLines() {
        // Forces the next layoutLines call to wrap again, for example after the width changes.
        lines = null;
    }

    /**
     * Returns a string representation of this paragraph.
     *
     * @return Text representation of this object.
     */
    @Override
    public String toString() {
        return text;
    }
}
