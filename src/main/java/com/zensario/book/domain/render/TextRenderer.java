package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;
import com.zensario.word.writer.WordWriter;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes one Word paragraph of plain text (e.g. a table cell, inTable) into the document body:
 * the paragraph style of the given style type, its alignment and an optional text colour.
 */
public final class TextRenderer {

    private final WordWriter writer;

    private final String text;

    private final String horizontalAlign;

    private final String color;

    private final StyleType styleType;

    public TextRenderer(WordWriter writer, String text, boolean inTable, String horizontalAlign, String color,
            StyleType styleType) {
        this.writer = writer;
        this.text = text;
        this.horizontalAlign = horizontalAlign;
        this.color = color;
        this.styleType = styleType;
    }

    public void write() {
        XmlWriter xml = writer.getBodyWriter();
        xml.openTag("w:p");
        xml.openTag("w:pPr");
        // The paragraph style is always written; alignment and colour only when given.
        xml.emptyTag("w:pStyle", "w:val", writer.getStyle(styleType).getStyleId());
        String jc = justification(horizontalAlign);
        if (jc != null) {
            xml.emptyTag("w:jc", "w:val", jc);
        }
        xml.openTag("/w:pPr");
        xml.openTag("w:r");
        if (color != null) {
            // The colour is written unchanged, so it must already be in the form w:color expects,
            // such as FF0000.
            xml.openTag("w:rPr").emptyTag("w:color", "w:val", color).openTag("/w:rPr");
        }
        // xml:space="preserve" keeps leading and trailing spaces; a null text writes an empty run.
        xml.openTag("w:t", "xml:space", "preserve")
                .appendText(StringEscapeUtils.escapeXml10(text == null ? "" : text))
                .openTag("/w:t");
        xml.openTag("/w:r");
        xml.openTag("/w:p");
    }

    /**
     * Word's w:jc value for a CSS text alignment; null leaves the style's alignment.
     */
    private static String justification(String align) {
        if (align == null) {
            return null;
        }
        switch (align) {
            case "left":
            case "center":
            case "right":
                return align;
            // Word's value for full justification is "both", not "justify".
            case "justify":
                return "both";
            // Any other value, such as "start", writes no w:jc, so the style's alignment stays.
            default:
                return null;
        }
    }
}
