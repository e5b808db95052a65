/*
 * Holds theme rules in insertion order and applies them to a Theme, setting property values either
 * on a style or on a named substyle of that style. Rules tagged with a theme type affect only
 * themes of that type; untagged rules apply to every theme.
 */
package com.zensario.theme.loader;

import com.zensario.theme.CssProperty;
import com.zensario.theme.Style;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of related theme rules used during theme loading.
 */
public final class ThemeRuleSet {

    private final List<ThemeRule> rules = new ArrayList<>();

    public final void addRule(String style, String substyle, String type, String property, String value) {
        rules.add(new ThemeRule(style, substyle, type, property, value));
    }

    public final void apply(Theme theme) {
        for (ThemeRule rule : rules) {
            // A typed rule is skipped when the theme's type differs. Because rules run in order, a
            // later rule for the same property overwrites an earlier one.
            if (rule.themeType != null) {
                if (rule.themeType != theme.getType()) {
                    continue;
                }
            }

            Style style = theme.getStyleByType(rule.style);

            if (rule.substyle == null) {
                CssProperty cssProperty = style.getProperty(rule.property);
                if (cssProperty == null) {
                    style.putProperty(rule.property, rule.value);
                } else {
                    cssProperty.setValue(rule.value);
                }
            } else {
                Style substyle = style.getSubstyle(rule.substyle);
                CssProperty cssProperty = substyle.getProperty(rule.property);
                if (cssProperty == null) {
                    substyle.addProperty(new CssProperty(rule.property, rule.value));
                } else {
                    cssProperty.setValue(rule.value);
                }
            }

            // Hands the modified style back to the theme after every rule, including substyle
            // edits made through it.
            theme.putStyleTree(style);
        }
    }
}
