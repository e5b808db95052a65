/*
 * Serialises a PdfPageLayout into the XML document that PageLayoutXmlReader parses. The output
 * holds the layout name, its size and margin properties, per-page background colors, and then each
 * item's own XML from PageLayoutItem.toXml. The item list is captured at construction, while the
 * target Writer is stored by write and used by every private helper. I/O failures surface as
 * unchecked RuntimeExceptions.
 */
package com.zensario.book.domain.layout;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

public final class PageLayoutWriter {

    private PdfPageLayout layout;
    private final List<PageLayoutItem> items;
    /**
     * Set by write and read by writeLine, so the helpers depend on write having assigned it first.
     */
    private Writer writer;

    public PageLayoutWriter(PdfPageLayout layout) {
        this.layout = layout;
        items = layout.getItems();
    }

    public final void write(Writer writer) {
        this.writer = writer;
        try {
            writeLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // When layout is null, the name is written empty and the properties and backgrounds
            // sections are skipped, leaving only the items section.
            writeFormatted("<page-layout name=\"%s\">\n", (layout != null ? escapeXml(layout.getName()) : ""));
            if (layout != null) {
                writeLine("<properties>"); //$NON-NLS-1$
                // These underscore names are the keys the reader collects from the properties
                // element and binds onto PdfPageLayout through MapBinder.
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "paper_size", layout.getPaperSize()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "height", layout.getHeight()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "width", layout.getWidth()); //$NON-NLS-1$ //$NON-NLS-2$

                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "margin_top", layout.getMarginTop()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "margin_bottom", layout.getMarginBottom()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "margin_inside_left", layout.getMarginInsideLeft()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "margin_outside_left", layout.getMarginOutsideLeft()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "margin_inside_right", layout.getMarginInsideRight()); //$NON-NLS-1$ //$NON-NLS-2$
                writeFormatted("<property name=\"%s\" value=\"%s\" />\n", "margin_outside_right", layout.getMarginOutsideRight()); //$NON-NLS-1$ //$NON-NLS-2$
                writeLine("</properties>"); //$NON-NLS-1$
                writeLine("<backgrounds>"); //$NON-NLS-1$
                // Writes one background element per page key in the order getBackgroundColors
                // returns. Page and color are escaped because they are free-form strings.
                for (String page : layout.getBackgroundColors().keySet()) {
                    writeFormatted("<background page=\"%s\" color=\"%s\" />\n", escapeXml(page), escapeXml(layout.getBackgroundColor(page))); //$NON-NLS-1$
                }
                writeLine("</backgrounds>");
            }
            writeLine("<items>");
            for (PageLayoutItem item : items) {
                // Each item writes its complete element, ending in </item>, and writeLine adds the
                // line break.
                writeLine(item.toXml());
            }
            writeLine("</items>");
            writeLine("</page-layout>");
        } catch (IOException ex) {
            // A write failure stops the document part-way, and callers see a RuntimeException
            // wrapping the IOException.
            throw new RuntimeException(ex);
        }
    }

    private void writeFormatted(String format, Object... objects) throws IOException {
        writeLine(String.format(format, objects));
    }

    private void writeLine(String text) throws IOException {
        // Every call appends a newline, so formats that already end in \n produce a blank line
        // after them.
        writer.write(text + "\n"); //$NON-NLS-1$
    }

    /**
     * Uses numeric character references rather than named entities. & is replaced first so the
     * references added afterwards are not escaped again, and null becomes an empty string.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return ""; //$NON-NLS-1$
        }
        return text.replace("&", "&#38;").replaceAll(Pattern.quote("\""), "&#34;").replace("<", "&#60;").replace(">", "&#62;"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
    }

}
