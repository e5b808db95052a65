/*
 * Computes cumulative left indents for three nested list levels from theme margin-left values and
 * stores each in the StyleSpacing sink. The base font size is 13 unless the GENERAL style gives a
 * pt font size. em margins scale by that base, rem margins by 16, and other values are read as
 * integers. Each level adds its own margin to the running total, so container 10 and levels of 20
 * give 30, 50 and 70.
 */
package com.zensario.pdf.element;

import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

/**
 * Computes left indents for list levels.
 *
 * Translates CSS left margin declarations and the general font size into the
 * cumulative offsets used for ordered and unordered list levels.
 */
final class ListIndentCalculator {

    private final Theme theme;
    private final StyleSpacing sink;
    private int baseSize;
    /**
     * Running total shared by applyIndent calls; computeIndents resets it to the container's
     * margin.
     */
    private int indent;

    ListIndentCalculator(Theme theme, StyleSpacing sink) {
        this.baseSize = 13;
        this.indent = 0;
        this.theme = theme;
        this.sink = sink;
        CssProperty fontSize;
        if ((fontSize = theme.getStyleByType(StyleType.GENERAL).getProperty(PropertyType.FONT_SIZE)) != null) {
            String value;
            value = fontSize.getValue();
            // Only pt values replace the default base of 13.
            if (value.endsWith("pt")) {
                this.baseSize = fontSize.getIntValue();
            }
        }
    }

    final void computeIndents(StyleType listType) {
        // Any type other than ORDERED_LIST is handled as an unordered list.
        if (listType == StyleType.ORDERED_LIST) {
            indent = indentFor(StyleType.ORDERED_LIST);
            applyIndent(StyleType.ORDERED_LIST1);
            applyIndent(StyleType.ORDERED_LIST2);
            applyIndent(StyleType.ORDERED_LIST3);
        } else {
            indent = indentFor(StyleType.UNORDERED_LIST);
            applyIndent(StyleType.UNORDERED_LIST1);
            applyIndent(StyleType.UNORDERED_LIST2);
            applyIndent(StyleType.UNORDERED_LIST3);
        }
    }

    private int indentFor(StyleType styleType) {
        CssProperty property;
        property = theme.getStyleByType(styleType).getProperty(PropertyType.MARGIN_LEFT);
        if (property != null) {
            if (property.isRem()) {
                // Results are truncated by the cast: 1.5rem gives 24 and 2em on a base of 13 gives
                // 26. A missing margin counts as zero.
                return (int) (16.0f * property.getFloatValue());
            }
            if (property.isEm()) {
                return (int) (baseSize * property.getFloatValue());
            }
            return property.getIntValue();
        }
        return 0;
    }

    private void applyIndent(StyleType styleType) {
        // Order matters, since each level's stored size includes every previous level.
        indent += indentFor(styleType);
        sink.setSize(styleType, indent);
    }
}
