/*
 * Names the kinds of items a page layout can place, and gives each kind the set of property keys
 * it uses. getProperties builds a fresh set on every call, starting from "top" and adding keys by
 * kind. START_CONTENT_HERE, for example, ends with just {top}, VERTICAL gets left, height and the
 * borderLeft keys, and TEXT gets position, width, font, color, alignment, background, lineHeight
 * and padding keys.
 */
package com.zensario.book.domain.layout;

import java.util.HashSet;
import java.util.Set;

public enum PdfPageLayoutItemType {

    TEXT,
    HORIZONTAL,
    VERTICAL,
    IMAGE,
    ICON,
    START_CONTENT_HERE;

    public final Set<String> getProperties() {
        Set<String> properties = new HashSet<>();
        properties.add("top");

        if (this != START_CONTENT_HERE) {
            properties.add("left");

            // VERTICAL skips width and is the only kind without it among the positioned ones;
            // IMAGE, ICON and VERTICAL get height.
            if (this != VERTICAL) {
                properties.add("width");
            }

            if (this == IMAGE || this == ICON || this == VERTICAL) {
                properties.add("height");
            }
        }

        // ICON shares the font, color, alignment and background keys with TEXT, but only TEXT gets
        // fontStyle, lineHeight and padding.
        if (this == TEXT || this == ICON) {
            properties.add("fontFamily");
            properties.add("fontSize");
            properties.add("color");
            properties.add("textAlign");
            properties.add("backgroundColor");
        }

        if (this == TEXT) {
            properties.add("fontStyle");
            properties.add("lineHeight");
            properties.add("paddingTop");
            properties.add("paddingRight");
            properties.add("paddingBottom");
            properties.add("paddingLeft");
        } else if (this == HORIZONTAL) {
            properties.add("borderTopColor");
            properties.add("borderTopStyle");
            properties.add("borderTopWidth");
        } else if (this == VERTICAL) {
            properties.add("borderLeftColor");
            properties.add("borderLeftStyle");
            properties.add("borderLeftWidth");
        }

        return properties;
    }

    /**
     * Lowercases the constant, so START_CONTENT_HERE prints as "start_content_here"; name() and
     * valueOf still use the uppercase form.
     */
    @Override
    public final String toString() {
        return super.toString().toLowerCase();
    }

}
