/*
 * Writes one margin-left rule per list nesting level. Each level's value is the running total of
 * the list's own left margin plus the margins of every level up to it. The constructor reads the
 * base size for em values once.
 */
package com.zensario.theme;

final class ListIndentStyler {

    private final Theme theme;
    private final CssRuleBuilder rules;

    /**
     * Pixels per em. It stays 13 unless the general font size is given in px.
     */
    private int global = 13;
    private int indent = 0;

    ListIndentStyler(Theme theme, CssRuleBuilder rules) {
        this.theme = theme;
        this.rules = rules;
        CssProperty sizeProperty;
        String value;
        if ((sizeProperty = this.theme.getStyleByType(StyleType.GENERAL).getProperty(PropertyType.FONT_SIZE)) != null && (value = sizeProperty.getValue()).endsWith("px")) {
            this.global = sizeProperty.getIntValue();
        }
    }

    final void addIndentRules(StyleType type) {
        if (type == StyleType.ORDERED_LIST) {
            // The total restarts for each list kind. A list margin of 20px and 10px per level
            // yield 30px, 40px and 50px.
            indent = resolveMarginLeft(StyleType.ORDERED_LIST);
            addIndentRule(StyleType.ORDERED_LIST1);
            addIndentRule(StyleType.ORDERED_LIST2);
            addIndentRule(StyleType.ORDERED_LIST3);
        } else {
            indent = resolveMarginLeft(StyleType.UNORDERED_LIST);
            addIndentRule(StyleType.UNORDERED_LIST1);
            addIndentRule(StyleType.UNORDERED_LIST2);
            addIndentRule(StyleType.UNORDERED_LIST3);
        }
    }

    private int resolveMarginLeft(StyleType listType) {
        Style listStyle;
        CssProperty property;
        if ((property = (listStyle = this.theme.getStyleByType(listType)).getProperty(PropertyType.MARGIN_LEFT)) != null) {
            // rem uses a fixed 16px and em uses the general size. The cast truncates, so 1.5em at
            // 13px gives 19.
            if (property.isRem()) {
                return (int) (16.0F * property.getFloatValue());
            } else if (property.isEm()) {
                return (int) (this.global * property.getFloatValue());
            } else {
                return property.getIntValue();
            }
        }
        return 0;
    }

    private void addIndentRule(StyleType listType) {
        this.indent += resolveMarginLeft(listType);
        rules.appendRule("margin-left: " + this.indent + "px !important;", "." + listType.toString().toLowerCase() + "_indent");
    }
}
