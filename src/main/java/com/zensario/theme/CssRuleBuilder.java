/*
 * Accumulates CSS text in one buffer that toString returns. Callers either write whole rules
 * through appendRule and addRule, or stage selectors and declarations with addSelector and
 * addDeclaration and then call flush to turn them into one rule. Nothing staged reaches the buffer
 * until flush runs. addDefinitionList and addTable expand a style name into several related rules
 * looked up in the theme. addCss parses free CSS text and rescopes its selectors before appending
 * it.
 */
package com.zensario.theme;

import com.zensario.base.domain.Preference;
import com.zensario.css.CssBlock;
import com.zensario.css.CssParser;
import com.zensario.css.CssRule;
import com.zensario.css.RuleList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class CssRuleBuilder {
    /**
     * Holds every rule written so far, with rules separated by a single space; nothing is ever
     * removed from it.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Put before each selector by appendRule, so the prefix ".chapter_content " with "h2" gives
     * ".chapter_content h2". addCss does not use it.
     */
    private final String selectorPrefix;
    private final Theme theme;
    /**
     * Staged state for the next flush; flush empties both lists whether or not it writes a rule.
     */
    private final List<String> selectors = new ArrayList<>();
    private final List<String> declarations = new ArrayList<>();

    /**
     * Leaves the theme null, and addDefinitionList and addTable read the theme, so this form suits
     * callers that only append rules.
     */
    public CssRuleBuilder() {
        this("", null);
    }

    public CssRuleBuilder(String selectorPrefix, Theme theme) {
        this.selectorPrefix = selectorPrefix;
        this.theme = theme;
    }

    public final void addSelector(String selector) {
        this.selectors.add(selector);
    }

    public final void addDeclaration(String property, String value) {
        // Blank values are dropped, so an unset theme property leaves its declaration out instead
        // of writing "color: ".
        if (StringUtils.isNotBlank(value)) {
            this.declarations.add(property + ": " + value);
        }
    }

    public final void addRawDeclaration(String rawRule) {
        if (StringUtils.isNotBlank(rawRule)) {
            this.declarations.add(rawRule);
        }
    }

    public final void addCss(String cssText) {
        if (cssText != null) {
            RuleList ruleList = (new CssParser()).parse(cssText);

            for (CssRule rule : ruleList.getRules()) {
                // Blocks keep their own header. Only the rules nested inside get rescoped
                // selectors, and then the whole block is appended.
                if (rule instanceof CssBlock) {
                    CssBlock block = (CssBlock) rule;

                    for (CssRule blockRule : block.getRules()) {
                        blockRule.setSelector(prefixSelectors(blockRule));
                    }

                    block.appendTo(buffer);
                } else {
                    rule.setSelector(prefixSelectors(rule));
                    rule.appendTo(buffer);
                }
            }
        }
    }

    // A leading "$" keeps the selector unscoped; element selectors go under ".element"
    private static String prefixSelectors(CssRule rule) {
        StringBuilder buf = new StringBuilder();

        for (String selector : rule.getSelectors()) {
            if (buf.length() > 0) {
                buf.append(", ");
            }

            if (selector.startsWith("$")) {
                buf.append(selector.substring(1));
            } else if (!selector.contains(".") || selector.equals("span.callout")) {
                buf.append(".chapter_content .element ").append(selector);
            } else {
                buf.append(".chapter_content ").append(selector);
            }
        }

        return buf.toString();
    }

    public final void flush() {
        // If every staged declaration was blank, the body is empty and appendRule writes nothing.
        // Declarations "color: red" and "font-size: 12px" give the body "color: red;font-size:
        // 12px;".
        if (!selectors.isEmpty() || !declarations.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            for (String declaration : declarations) {
                builder.append(declaration).append(";");
            }

            appendRule(builder.toString(), selectors.toArray(new String[]{}));
        }
        selectors.clear();
        declarations.clear();
    }

    public final void addRule(Style style, String... selectors) {
        // A style missing from the theme produces no rule, so callers can pass lookups for
        // optional styles directly.
        if (style == null) {
            return;
        }

        appendRule(style.toCss(), selectors);
    }

    public final void appendRule(String body, String... selectors) {
        if (StringUtils.isBlank(body)) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append(" ");
        }
        // Each selector gets the prefix. The prefix ".chapter_content ", selectors "h1" and "h2",
        // and body "x" write ".chapter_content h1, .chapter_content h2 {x}".
        for (int i = 0; i < selectors.length; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            buffer.append(selectorPrefix);
            buffer.append(selectors[i]);
        }

        buffer.append(" {");
        buffer.append(body);
        buffer.append("}");
    }

    public final void addDefinitionList(String listType) {
        // For "definition_list", the rules target dl.definition_list, its dt, and its dd p. They
        // use the styles definition_list, definition_list_term and definition_list_description.
        String listSelector = "dl." + listType;
        addRule(theme.getStyle(listType), listSelector);
        addRule(theme.getStyle(listType + "_term"), listSelector + " dt");
        addRule(theme.getStyle(listType + "_description"), listSelector + " dd p");
    }

    public final void addTable(String tableType) {
        String tableSelector = "table." + tableType;
        Style style = theme.getStyle(tableType);

        // With scrolling on, the vertical margins move to the .scrollable_table wrapper. They are
        // removed from the Style object itself, which must happen before addRule below so that the
        // table rule no longer carries them. A margin-top of 12px and no margin-bottom give
        // "margin: 12px 0 0 0".
        if (Preference.ENABLE_TABLE_SCROLL.getBoolean()) {
            String marginTop = "0";
            if (style.hasProperty(PropertyType.MARGIN_TOP)) {
                marginTop = style.getProperty(PropertyType.MARGIN_TOP).getValue();
                style.removeProperty(PropertyType.MARGIN_TOP);
            }
            String marginBottom = "0";
            if (style.hasProperty(PropertyType.MARGIN_BOTTOM)) {
                marginBottom = style.getProperty(PropertyType.MARGIN_BOTTOM).getValue();
                style.removeProperty(PropertyType.MARGIN_BOTTOM);
            }
            appendRule(String.format("margin: %s 0 %s 0", marginTop, marginBottom), ".scrollable_table:has(" + tableSelector + ")");
        }

        addRule(style, tableSelector);
        // Blank side margins count as absent. A margin-left of 20px and a margin-right of 10px add
        // "width: calc(100%  - 20px - 10px);" for the table.
        String marginLeft = null, marginRight = null;
        if (style.hasProperty(PropertyType.MARGIN_LEFT)) {
            if (StringUtils.isBlank(marginLeft = style.getProperty(PropertyType.MARGIN_LEFT).getValue())) {
                marginLeft = null;
            }
        }
        if (style.hasProperty(PropertyType.MARGIN_RIGHT)) {
            if (StringUtils.isBlank(marginRight = style.getProperty(PropertyType.MARGIN_RIGHT).getValue())) {
                marginRight = null;
            }
        }
        if (marginLeft != null || marginRight != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("width: calc(100% ");
            if (marginLeft != null) {
                builder.append(" - ").append(marginLeft);
            }
            if (marginRight != null) {
                builder.append(" - ").append(marginRight);
            }
            builder.append(");");
            appendRule(builder.toString(), tableSelector);
        }
        // Each part uses the style named tableType plus a suffix, such as table_header_row for
        // thead and tfoot rows. Missing styles emit nothing.
        addRule(theme.getStyle(tableType + "_header"), tableSelector + " thead, " + tableSelector + " tfoot");
        addRule(theme.getStyle(tableType + "_header_row"), tableSelector + " thead tr, " + tableSelector + " tfoot tr");
        addRule(theme.getStyle(tableType + "_header_cell"), tableSelector + " th");
        addRule(theme.getStyle(tableType + "_row"), tableSelector + " tbody tr");
        addRule(theme.getStyle(tableType + "_cell"), tableSelector + " td");
    }

    @Override
    public final String toString() {
        return this.buffer.toString();
    }
}
