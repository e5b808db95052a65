/*
 * Turns a Style into the declaration text for a horizontal rule. The text holds its top and bottom
 * margins, a width with side margins derived from the alignment, and a single top border that
 * replaces the default border.
 */
package com.zensario.theme;

import org.apache.commons.lang3.StringUtils;

public final class HrStyleBuilder {
    public final String build(Style style) {
        StringBuilder builder = new StringBuilder();

        if (style.hasProperty(PropertyType.MARGIN_TOP)) {
            appendDeclaration(builder, style.getProperty(PropertyType.MARGIN_TOP).toCss());
        }

        if (style.hasProperty(PropertyType.MARGIN_BOTTOM)) {
            appendDeclaration(builder, style.getProperty(PropertyType.MARGIN_BOTTOM).toCss());
        }

        String width;
        // A bare number such as "80" is read as a percentage and becomes "80%". Other units, such
        // as "300px", are kept and get no side margins.
        if (StringUtils.isNotBlank(width = style.getValueOrEmpty(PropertyType.WIDTH))) {
            if (StringUtils.isNumeric(width)) {
                width = width + "%";
            }
            appendProperty(builder, "width", width);
            String alignment = style.getValueOrEmpty(PropertyType.TEXT_ALIGN);
            // Only whole percentages get margins, so "80%" gives 20 remaining. The
            // centered case halves it, 20 to 10 each, with odd remainders truncated.
            String percent = StringUtils.removeEnd(width, "%");
            if (width.endsWith("%") && StringUtils.isNumeric(percent)) {
                int margin = 100 - (new Integer(percent));

                // Left alignment puts the whole remainder on the right, and right alignment puts
                // it on the left. Any other value, including an empty one, centers the rule, so
                // "75%" gives 12% on each side.
                if ("left".equals(alignment)) {
                    appendProperty(builder, "margin-right", margin + "%");
                } else if ("right".equals(alignment)) {
                    appendProperty(builder, "margin-left", margin + "%");
                } else {
                    appendProperty(builder, "margin-left", margin / 2 + "%");
                    appendProperty(builder, "margin-right", margin / 2 + "%");
                }
            }
        }

        String color = style.getValueOrEmpty(PropertyType.COLOR);
        String thickness = style.getValueOrEmpty(PropertyType.THICKNESS);

        if (StringUtils.isBlank(color)) {
            color = "rgb(0, 0, 0)";
        }

        if (StringUtils.isBlank(thickness)) {
            thickness = "1px";
        }

        // "border: none" clears every side first, so only the top border remains, 1px solid black
        // unless the style says otherwise.
        appendProperty(builder, "border", "none");
        appendProperty(builder, "border-top", thickness + " solid " + color);
        return builder.toString();
    }

    private void appendProperty(StringBuilder builder, String name, String value) {
        appendDeclaration(builder, name + ": " + value);
    }

    private static void appendDeclaration(StringBuilder builder, String declaration) {
        // Declarations are separated by one space and each one ends with ";", as in "width: 80%;
        // margin-right: 20%;".
        if (builder.length() > 0) {
            builder.append(" ");
        }
        builder.append(declaration).append(";");
    }
}
