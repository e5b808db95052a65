package com.zensario.book.imports.word;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the direct formatting of a run, or the run properties of a character style, and names the
 * inline tag it stands for: a monospace font gives "code", then strike-through "del", superscript
 * "sup", subscript "sub", bold "strong" and italic "em". Returns null for plain formatting.
 */
final class StyleResolver {

    /**
     * Only the first w:rPr is read, and only one tag is returned. The checks run in this order, so
     * a bold italic run gives "strong" and a bold Consolas run gives "code".
     */
    final String resolveTag(Element element) {
        NodeList props = element.getElementsByTagName("w:rPr");
        if (props.getLength() == 0) {
            return null;
        }
        Element rPr = (Element) props.item(0);
        NodeList fonts = rPr.getElementsByTagName("w:rFonts");
        if (fonts.getLength() > 0) {
            // Only the w:ascii font is compared, and only these two names count as monospace.
            String font = ((Element) fonts.item(0)).getAttribute("w:ascii");
            if ("Courier New".equals(font) || "Consolas".equals(font)) {
                return "code";
            }
        }
        if (isOn(rPr, "w:strike") || isOn(rPr, "w:dstrike")) {
            return "del";
        }
        // Any other vertAlign value, such as "baseline", falls through to the bold and italic
        // checks.
        NodeList vertAlign = rPr.getElementsByTagName("w:vertAlign");
        if (vertAlign.getLength() > 0) {
            String val = ((Element) vertAlign.item(0)).getAttribute("w:val");
            if ("superscript".equals(val)) {
                return "sup";
            }
            if ("subscript".equals(val)) {
                return "sub";
            }
        }
        if (isOn(rPr, "w:b")) {
            return "strong";
        }
        if (isOn(rPr, "w:i")) {
            return "em";
        }
        return null;
    }

    /**
     * A toggle property is on when present without a value, or with any value but "0", "false"
     * and "none".
     */
    private static boolean isOn(Element rPr, String tagName) {
        NodeList list = rPr.getElementsByTagName(tagName);
        if (list.getLength() == 0) {
            return false;
        }
        String val = ((Element) list.item(0)).getAttribute("w:val");
        return !("0".equals(val) || "false".equals(val) || "none".equals(val));
    }
}
