/*
 * Renders a theme style as a small HTML preview snippet built up in a StringBuilder.
 * renderToString starts a fresh buffer and calls render. By default render writes a "previous"
 * paragraph, then the subclass body from renderBody, then a "next" paragraph; subclasses either
 * fill in renderBody or replace render entirely. The theme set through setTheme supplies the
 * locale, the normal paragraph style and the general style, whose font and line-height settings
 * applyGeneralDefaults copies into block styles.
 */
package com.zensario.theme.html;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A BlockWriter object is responsible to write the contents of a block, e.g. paragraph.
 **/
public class BlockWriter {


    /**
     * Output buffer for the render in progress; only renderToString creates it, so the write
     * helpers work only inside a render started there.
     */
    private StringBuilder out;
    private Theme theme;

    public String renderToString(final Style style) {
        // A new buffer on each call keeps the output of an earlier render out of this one, so one
        // writer can render several times.
        out = new StringBuilder();
        render(style);
        return out.toString();
    }

    public final void setTheme(final Theme theme) {
        this.theme = theme;
    }

    protected void render(final Style style) {
        writePreviousLink();
        renderBody(style);
        writeNextLink();
    }

    protected void renderBody(final Style style) {
        // nop
    }

    protected final void writeLine(final String text) {
        out.append(text).append("\n");
    }

    protected final void writeFormattedLine(final String format, final Object... args) {
        writeLine(String.format(format, args));
    }

    protected final void writePreviousLink() {
        // getNormalStyle returns either an empty string or a value with a leading space, which is
        // why the %s sits right after the class attribute with no space.
        writeFormattedLine("<p class=\"previous\"%s>%s</p>", getNormalStyle(), LocalizedPoemText.getVerseOne(getLocale()));
    }

    protected final void writeNextLink() {
        writeFormattedLine("<p class=\"next\"%s>%s</p>", getNormalStyle(), LocalizedPoemText.getYearningVerse(getLocale()));
    }

    protected final Locale getLocale() {
        // Without a theme the preview text falls back to English.
        if (theme == null) {
            return Locale.ENGLISH;
        }
        return theme.getLocale();
    }

    protected final Style getStyle(final StyleType type) {
        return theme.getStyleByType(type);
    }

    /**
     * Builds the style attribute for the link paragraphs from the theme's NORMAL style after
     * general defaults are filled in; with no theme it returns an empty string, so no attribute is
     * written.
     */
    private String getNormalStyle() {
        if (theme == null) {
            return "";
        }
        final Style normal = theme.getStyleByType(StyleType.NORMAL);
        applyGeneralDefaults(normal);
        return new StringBuilder(" style=\"").append(normal.toCss()).append("\"").toString();
    }

    /**
     * NUMBERING_FONT_STYLE is scanned for "bold" and "italic", so "bold italic" gives
     * font-weight:bold and font-style:italic. NUMBERING_FONT_WEIGHT is put later and replaces that
     * bold, so a weight of 600 gives font-weight:600. NUMBERING_TEXT_INDENT becomes right padding.
     * Declarations come out in HashMap iteration order, not the order they were added, and a style
     * with none of these properties yields an empty string.
     */
    protected static String getNumberingStyle(final Style style) {
        final Map<String, String> cssProperties = new HashMap<>();
        if (style.hasProperty(PropertyType.NUMBERING_FONT_FAMILY)) {
            cssProperties.put("font-family", style.getStringValue(PropertyType.NUMBERING_FONT_FAMILY));
        }
        if (style.hasProperty(PropertyType.NUMBERING_FONT_SIZE)) {
            cssProperties.put("font-size", style.getStringValue(PropertyType.NUMBERING_FONT_SIZE));
        }
        if (style.hasProperty(PropertyType.NUMBERING_FONT_STYLE)) {
            final String value = style.getStringValue(PropertyType.NUMBERING_FONT_STYLE);
            if (value.contains("bold")) {
                cssProperties.put("font-weight", "bold");
            }
            if (value.contains("italic")) {
                cssProperties.put("font-style", "italic");
            }
        }
        if (style.hasProperty(PropertyType.NUMBERING_FONT_WEIGHT)) {
            cssProperties.put("font-weight", style.getStringValue(PropertyType.NUMBERING_FONT_WEIGHT));
        }
        if (style.hasProperty(PropertyType.NUMBERING_COLOR)) {
            cssProperties.put("color", style.getStringValue(PropertyType.NUMBERING_COLOR));
        }
        if (style.hasProperty(PropertyType.NUMBERING_TEXT_INDENT)) {
            cssProperties.put("padding-right", style.getStringValue(PropertyType.NUMBERING_TEXT_INDENT));
        }
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> propertyEntry : cssProperties.entrySet()) {
            sb.append(propertyEntry.getKey()).append(":").append(propertyEntry.getValue()).append(";");
        }
        return sb.toString();
    }

    /**
     * Fills missing properties of the given style in place from the theme's GENERAL style. Code
     * types take the monospace family as FONT_FAMILY, and heading or headline types take the
     * heading family; any type without a line height takes the general one. Values already on the
     * style are never overwritten. A theme must be set, since getStyle reads it.
     */
    protected final void applyGeneralDefaults(final Style style) {
        final StyleType type = style.getType();
        if (!style.hasProperty(PropertyType.FONT_FAMILY)) {
            PropertyType fontProperty = null;
            if (type.isCode()) {
                fontProperty = PropertyType.FONT_MONOSPACE_FAMILY;
            } else if (type.isHeading() || type == StyleType.HEADLINE) {
                fontProperty = PropertyType.FONT_HEADING_FAMILY;
            }
            if (fontProperty != null) {
                final Style generalStyle = getStyle(StyleType.GENERAL);
                if (generalStyle.hasProperty(fontProperty)) {
                    style.putProperty(PropertyType.FONT_FAMILY, generalStyle.getValueOf(fontProperty));
                }
            }
        }
        if (!style.hasProperty(PropertyType.LINE_HEIGHT)) {
            final Style generalStyle = getStyle(StyleType.GENERAL);
            if (generalStyle.hasProperty(PropertyType.LINE_HEIGHT)) {
                style.putProperty(PropertyType.LINE_HEIGHT, generalStyle.getStringValue(PropertyType.LINE_HEIGHT));
            }
        }
    }
}
