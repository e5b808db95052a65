package com.zensario.pdf;

import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.objects.PdfArray;
import com.zensario.util.ByteBuilder;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Helpers shared by the PDF writer: encoding of strings and names, page areas from page layouts.
 */
public final class PdfUtils {

    /** The procedure sets every page's resources name. */
    public static final PdfArray procSet = new PdfArray("/PDF", "/Text", "/ImageB", "/ImageC", "/ImageI");

    /**
     * Non-greedy with DOTALL: each span ends at the first "</span>" after it, even across line
     * breaks.
     */
    private static final Pattern MARK_SPAN = Pattern.compile("<span class=\"mark[^\"]*\"[^>]*>.*?</span>", Pattern.DOTALL);

    private PdfUtils() {
    }

    /** Bytes of text made of PDF operators and numbers. */
    public static byte[] toBytes(String text) {
        // ISO-8859-1 gives one byte per character up to 0xFF; Java replaces any other character
        // with '?'.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Escapes the bytes of a string literal: backslash, both parentheses and CR. */
    public static byte[] escapeBytes(byte[] bytes) {
        ByteBuilder bb = new ByteBuilder(bytes.length + 16);
        for (byte b : bytes) {
            if (b == '(' || b == ')' || b == '\\') {
                bb.writeByte((byte) '\\');
                bb.writeByte(b);
            } else if (b == '\r') {
                bb.writeByte((byte) '\\');
                bb.writeByte((byte) 'r');
            } else {
                bb.writeByte(b);
            }
        }
        return bb.toByteArray();
    }

    /**
     * A text string literal: Latin-1 text as is, anything else as UTF-16BE with a byte order
     * mark, e.g. "(Title)".
     */
    public static byte[] toUnicodeLiteral(String value) {
        String text = value == null ? "" : value;
        boolean latin = true;
        for (int i = 0; i < text.length(); i++) {
            // A single character above 0xFF switches the whole string to UTF-16BE. E.g. "Café"
            // stays 4 Latin-1 bytes, while a 2-character CJK string becomes FE FF followed by 4
            // bytes.
            if (text.charAt(i) > 0xFF) {
                latin = false;
                break;
            }
        }
        byte[] body;
        if (latin) {
            body = text.getBytes(StandardCharsets.ISO_8859_1);
        } else {
            byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
            body = new byte[utf16.length + 2];
            body[0] = (byte) 0xFE;
            body[1] = (byte) 0xFF;
            System.arraycopy(utf16, 0, body, 2, utf16.length);
        }
        ByteBuilder bb = new ByteBuilder(body.length + 8);
        bb.writeByte((byte) '(');
        // The UTF-16 bytes are escaped as well, since any of them may equal '(', ')' or '\'.
        bb.writeBytes(escapeBytes(body));
        bb.writeByte((byte) ')');
        return bb.toByteArray();
    }

    /** Replaces angle brackets by their entities, so the text cannot open a tag. */
    public static String escapeAngleBrackets(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Removes mark spans (index marks) with their content: marks are not shown as text. */
    public static String stripMarkSpans(String html) {
        if (html == null) {
            return null;
        }
        return MARK_SPAN.matcher(html).replaceAll("");
    }

    /**
     * Whether the first line of the component still fits on the current page when it starts at
     * the given y.
     */
    public static boolean firstLineFits(ContentComponent component, float y) {
        DocumentFlow flow = component.getLayout();
        ComputedStyle style = component.getStyle();
        float lineHeight = style == null ? 0 : style.getLineHeight();
        // The test is made where the first line would end, one line height below y. Without a
        // style the line height is 0 and only y itself is tested.
        return !flow.getCursor().overflows(flow.getPage(), y - lineHeight);
    }

    /** The page area of a page layout; its sizes are in centimetres. */
    public static PageArea createPage(PdfPageLayout layout) {
        // E.g. 21 cm becomes 21 × 72 / 2.54 ≈ 595.28 pt.
        float width = toPoints(layout.getWidth());
        float height = toPoints(layout.getHeight());
        // Odd pages start at the inside left margin, even pages at the outside left margin.
        PageArea area = new PageArea(width, height, toPoints(layout.getMarginTop()), toPoints(layout.getMarginBottom()),
                toPoints(layout.getMarginInsideRight()), toPoints(layout.getMarginOutsideLeft()),
                toPoints(layout.getMarginInsideLeft()), toPoints(layout.getMarginOutsideRight()));
        area.setLayoutItems(layout.getItems());
        area.setAttributes(layout.getBackgroundColors());
        return area;
    }

    private static float toPoints(double centimetres) {
        return (float) (centimetres * 72.0 / 2.54);
    }
}
