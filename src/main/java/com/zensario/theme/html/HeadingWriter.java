/*
 * Previews the five heading levels in one pass, each as an h1 to h5 element with its substyle's
 * CSS and an optional number prefix. It overrides render, so each heading is followed by a
 * next-link paragraph and no previous-link paragraph is written.
 */
package com.zensario.theme.html;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import org.apache.commons.lang3.StringUtils;

final class HeadingWriter extends BlockWriter {

    @Override
    protected final void render(final Style style) {
        final StyleType[] types = new StyleType[]{
                StyleType.HEADING1,
                StyleType.HEADING2,
                StyleType.HEADING3,
                StyleType.HEADING4,
                StyleType.HEADING5
        };
        // One numbering context is shared by all five levels, so each level's number is formatted
        // after the advances made by the levels before it.
        NumberingContext context = NumberingContext.createDefaultContext();
        for (int i = 0; i < types.length; i++) {
            StyleType type = types[i];
            // Defaults are applied before the substyle's CSS is read, so inherited font and line
            // height can appear in it.
            applyGeneralDefaults(style.getSubstyle(type));
            String css = style.getCssOfSubstyle(type);
            String title = LocalizedPoemText.getTitle(getLocale());
            final Style substyle = style.getSubstyle(type);
            // numberingText is assigned inside the condition below. Because the checks
            // short-circuit, formatAndAdvance runs only for levels that have both numbering
            // properties, so unnumbered levels leave the shared context unchanged.
            String numberingText;
            // prefix the heading with its number only when numbering is configured and yields text
            if (substyle.hasProperty(PropertyType.NUMBERING_FORMAT) && substyle.hasProperty(PropertyType.LIST_STYLE_TYPE)
                    && StringUtils.isNotBlank(numberingText = style.getSubstyle(type).getNumbering().formatAndAdvance(context))) {
                title = String.format("<span class=\"%s_n\" style=\"%s\">%s</span>", type.toString().toLowerCase(),
                        getNumberingStyle(style.getSubstyle(type)), numberingText) + title;
            }
            // Positional arguments are level number, CSS, lowercased type name as class, and
            // title; for i = 0 this writes an h1 whose class comes from HEADING1.
            writeFormattedLine("<h%1$d class=\"%3$s\" style=\"%2$s\">%4$s</h%1$d>",
                    Math.max(1, i + 1), css, type.toString().toLowerCase(), title);
            writeNextLink();
        }
    }
}
