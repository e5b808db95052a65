/*
 * Produces the whole theme stylesheet as one string. build first fills in missing font families
 * and line heights on the theme's styles from the general style. It then emits rules in a fixed
 * order through a CssRuleBuilder scoped to .chapter_content, with ListIndentStyler writing into
 * that builder and HrStyleBuilder supplying rule bodies. The theme's custom CSS follows the
 * generated rules, and unscoped footnote rules come last. Later rules beat earlier ones of equal
 * specificity, so the order of calls in build shapes the result.
 */
package com.zensario.theme;

import com.zensario.base.domain.Preference;
import com.zensario.book.page.WebPage;

import org.apache.commons.lang3.StringUtils;

public final class StylesheetBuilder {

    private final Theme theme;
    private final boolean compact;
    /**
     * Its buffer is not cleared between calls to build, so a second call returns the first output
     * followed by another copy.
     */
    private CssRuleBuilder rules;

    public StylesheetBuilder(Theme theme, boolean compact) {
        this.theme = theme;
        this.compact = compact;
        this.rules = new CssRuleBuilder(".chapter_content ", theme);
    }

    public final String build() {
        Style generalStyle = theme.getStyleByType(StyleType.GENERAL);
        // putProperty changes the styles in place, before any rule is generated from them.
        theme.getStyles().forEach(style -> {
            StyleType type;
            if ((type = style.getType()) == StyleType.GENERAL) {
                return;
            }

            // Inherit a missing font family and line height from the general style
            if (!style.hasProperty(PropertyType.FONT_FAMILY)) {
                PropertyType replacement = null;
                // Code styles take the monospace family, and headings and the headline take the
                // heading family. Other styles get no family here, and nothing changes when the
                // general style lacks the replacement.
                if (type.isCode()) {
                    replacement = PropertyType.FONT_MONOSPACE_FAMILY;
                } else if (type.isHeading() || type == StyleType.HEADLINE) {
                    replacement = PropertyType.FONT_HEADING_FAMILY;
                }
                if (replacement != null && generalStyle.hasProperty(replacement)) {
                    style.putProperty(PropertyType.FONT_FAMILY, generalStyle.getValueOf(replacement));
                }
            }
            if (!style.hasProperty(PropertyType.LINE_HEIGHT)) {
                if (generalStyle.hasProperty(PropertyType.LINE_HEIGHT)) {
                    style.putProperty(PropertyType.LINE_HEIGHT, generalStyle.getStringValue(PropertyType.LINE_HEIGHT));
                }
            }
        });
        // This rule is emitted first, so any later heading or character rule that sets its own
        // font style or weight overrides it.
        if (Preference.INHERIT_FONT_STYLE.isTrue()) {
            rules.addSelector("h1");
            rules.addSelector("h2");
            rules.addSelector("h3");
            rules.addSelector("h4");
            rules.addSelector("h5");
            rules.addSelector("strong");
            rules.addSelector("em");
            rules.addDeclaration("font-style", "inherit");
            rules.addDeclaration("font-weight", "inherit");
            rules.flush();
        }

        // An empty selector leaves just the prefix, so the general style applies to the
        // .chapter_content container itself.
        addRule(StyleType.GENERAL, "");
        if (theme.getStyleByType(StyleType.GENERAL).hasProperty(PropertyType.FONT_HEADING_FAMILY)) {
            rules.appendRule("font-family: " + theme.getStyleByType(StyleType.GENERAL).getValueOf(PropertyType.FONT_HEADING_FAMILY) + ";",
                    "h1", "h2", "h3", "h4", "h5", ".headline");
        }
        // With no family set, code elements still get a fixed monospace stack.
        String monoFamily = theme.getStyleByType(StyleType.GENERAL).getValueOf(PropertyType.FONT_MONOSPACE_FAMILY);
        if (monoFamily == null) {
            monoFamily = "Consolas, \"Courier New\", monospace";
        }
        rules.appendRule("font-family: " + monoFamily + ";",
                "div.code pre", "pre.command", "code", "kbd", ".code_cell pre");

        addRule(StyleType.PART_TITLE, "h1.part_title");
        addRule(StyleType.CHAPTER_TITLE, "h1.chapter_title");
        addRule(StyleType.APPENDIX_TITLE, "h1.appendix_title");
        addRule(StyleType.HEADING1, "h1.heading1");
        addRule(StyleType.HEADING2, "h2");
        addRule(StyleType.HEADING3, "h3");
        addRule(StyleType.HEADING4, "h4");
        addRule(StyleType.HEADING5, "h5");
        // Any heading alignment other than left is also written as justify-content on the
        // heading's inner div. The selector is the lowercased type name followed by " > div".
        for (StyleType type : new StyleType[]{StyleType.HEADING1, StyleType.HEADING2, StyleType.HEADING3, StyleType.HEADING4, StyleType.HEADING5}) {
            Style style = theme.getStyleByType(type);
            String textAlign = style.getStringValue(PropertyType.TEXT_ALIGN);
            if (textAlign != null && !textAlign.equals("left")) {
                rules.appendRule("justify-content: " + textAlign + ";", "." + type.toString().toLowerCase() + " > div");
            }
        }
        // Each call flushes its own rule for span.<class>_n, such as span.heading2_n.
        addNumbering(StyleType.PART_TITLE, "part_title");
        addNumbering(StyleType.CHAPTER_TITLE, "chapter_title");
        addNumbering(StyleType.APPENDIX_TITLE, "appendix_title");
        addNumbering(StyleType.HEADING1, "heading1");
        addNumbering(StyleType.HEADING2, "heading2");
        addNumbering(StyleType.HEADING3, "heading3");
        addNumbering(StyleType.HEADING4, "heading4");
        addNumbering(StyleType.HEADING5, "heading5");
        // Unless compact, a first paragraph loses its first-line indent: one right after a
        // heading, one after a floated block that follows a heading, and one that opens its
        // container. All these selectors share one rule.
        if (!compact) {
            for (int i = 1; i < 6; i++) {
                rules.addSelector("h" + i + " + p.normal");
                rules.addSelector("h" + i + " + .to_left + p.normal");
                rules.addSelector("h" + i + " + .to_right + p.normal");
            }
            rules.addSelector(".to_left:first-child + p.normal");
            rules.addSelector(".to_right:first-child + p.normal");
            rules.addSelector("p.normal:first-child");
            rules.addDeclaration("text-indent", "0");
            rules.flush();
        }

        addRule(StyleType.NORMAL, "p.normal");
        addRule(StyleType.HEADLINE, "p.headline");
        addRule(StyleType.CODE, "div.code pre");
        addRule(StyleType.CODE_CAPTION, "div.code .caption");
        addNumbering(StyleType.CODE_CAPTION, "code_caption");
        rules.appendRule("margin-top: 0;", "div.code p.caption + pre");
        addRule(StyleType.COMMAND, "pre.command");
        addRule(StyleType.PRE, "pre.pre");
        addRule(StyleType.BLOCKQUOTE, "blockquote.blockquote");
        addRule(StyleType.EPIGRAPH, "blockquote.epigraph");
        addRule(StyleType.ORDERED_LIST, "ol.ordered_list");
        addRule(StyleType.ORDERED_LIST1, "ol li");
        addRule(StyleType.ORDERED_LIST2, "ol li li");
        addRule(StyleType.ORDERED_LIST3, "ol li li li");
        addRule(StyleType.UNORDERED_LIST, "ul.unordered_list");
        addRule(StyleType.UNORDERED_LIST1, "ul li");
        addRule(StyleType.UNORDERED_LIST2, "ul li li");
        addRule(StyleType.UNORDERED_LIST3, "ul li li li");
        // The mixed nestings below have more type selectors, so they outrank the plain ones. An
        // item of a ul inside an ol item matches both "ol li li" (ORDERED_LIST2) and "ol li ul
        // li", and UNORDERED_LIST2 from the latter wins.
        addRule(StyleType.ORDERED_LIST2, "ul li ol li");
        addRule(StyleType.ORDERED_LIST3, "ul li ol li ol li");
        addRule(StyleType.ORDERED_LIST3, "ul li ul li ol li");
        addRule(StyleType.ORDERED_LIST3, "ol li ul li ol li");
        addRule(StyleType.UNORDERED_LIST2, "ol li ul li");
        addRule(StyleType.UNORDERED_LIST3, "ol li ul li ul li");
        addRule(StyleType.UNORDERED_LIST3, "ol li ol li ul li");
        addRule(StyleType.UNORDERED_LIST3, "ul li ol li ul li");
        rules.addDefinitionList(StyleType.DEFINITION_LIST.toString().toLowerCase());
        addRule(StyleType.CALLOUT_LIST, "div.callout_list");
        addRule(StyleType.CALLOUT_LIST1, "div.callout_list p");
        // The paragraph is the positioning context, so the callout bullet sits 26px left of the
        // paragraph and 2px down.
        rules.appendRule("position: relative;", "div.callout_list p");
        rules.appendRule("left: -26px; position: absolute; top: 2px;", "div.callout_list p span.callout.bullet");
        addRule(StyleType.STEP1, "div.step1");
        addRule(StyleType.NOTE, "div.note");
        addLabel(StyleType.NOTE_LABEL, "div.note");
        addRule(StyleType.TIP, "div.tip");
        addLabel(StyleType.TIP_LABEL, "div.tip");
        addRule(StyleType.CAUTION, "div.caution");
        addLabel(StyleType.CAUTION_LABEL, "div.caution");
        addRule(StyleType.BOX, "div.box");
        addRule(StyleType.BOX_LABEL, "div.box p.box_label");
        // Writes into the same builder, so the per-level indent classes land at this point in the
        // output, ordered lists first.
        ListIndentStyler defaultListIndenter = new ListIndentStyler(theme, rules);
        defaultListIndenter.addIndentRules(StyleType.ORDERED_LIST);
        defaultListIndenter.addIndentRules(StyleType.UNORDERED_LIST);
        rules.appendRule("margin-bottom: 0 !important;", ".next_indented");
        rules.appendRule("margin-top: 0.5rem !important;", ".indent");
        rules.appendRule("list-style: none !important;", ".connected_list");
        rules.appendRule("display: none !important;", ".connected_list > p");
        rules.appendRule("margin-top: 0.5rem !important;", ".indent pre");

        addRule(StyleType.IMAGE, "div.image");
        addRule(StyleType.IMAGE_CAPTION, "div.image .caption");
        addNumbering(StyleType.IMAGE_CAPTION, "image_caption");
        rules.appendRule("vertical-align: middle;", ".element img");
        rules.appendRule("vertical-align: initial;", ".image .content img");
        rules.appendRule("max-width: 100%;", ".image.step1_indent .content img");
        rules.addTable("table");
        addRule(StyleType.TABLE_CAPTION, "table caption");
        addNumbering(StyleType.TABLE_CAPTION, "table_caption");
        rules.appendRule("max-width: 100%; height: auto", "table.element img");
        rules.appendRule("margin-top: 0.5rem", "div.indent table.table");

        // HrStyleBuilder supplies the body, so these styles become a top border with computed
        // margins instead of their plain declarations.
        rules.appendRule(new HrStyleBuilder().build(theme.getStyleByType(StyleType.FOOTNOTE)), "hr.footnote");
        addRule(StyleType.FOOTNOTE_ITEM, "ol li.footnote_item");
        rules.appendRule("list-style-type: lower-alpha;", "ol.table_footnotes li");
        rules.appendRule(new HrStyleBuilder().build(theme.getStyleByType(StyleType.HORIZONTAL_LINE)), "hr.horizontal_line");
        addRule(StyleType.SPACE, "p.space");
        rules.appendRule("float: left; margin: 0 30px 0 0;", "div.image.to_left");
        rules.appendRule("float: right; margin: 0 0 0 20px;", "div.image.to_right");
        // Floats are cleared at these elements, so floated images stop before them.
        rules.appendRule("clear: both;", ".to_left", ".to_right", "p.space", "hr.horizontal_line", "hr.footnote");
        rules.appendRule("clear: both;", ".clear_float");

        // CALLOUT is written below with span.callout instead of its tag selector.
        for (StyleType type : StyleType.getSupportedCharacters()) {
            if (type == StyleType.CALLOUT) {
                continue;
            }
            addRule(type, ".element " + type.getHtmlTag());
        }
        addRule(StyleType.LINK, ".element a");
        addRule(StyleType.CALLOUT, ".element span.callout");
        addRule(StyleType.FOOTNOTE_NUM, ".element sup.footnote");
        Style step1 = theme.getStyleByType(StyleType.STEP1);
        if (step1 != null) {
            String textAlign = step1.getStringValue(PropertyType.TEXT_ALIGN);
            if (textAlign != null && !textAlign.equals("left")) {
                rules.appendRule("justify-content: " + textAlign + ";", ".step1");
            }
        }
        rules.appendRule("display: none;", ".element ins");
        // Only user styles the theme defines produce rules. A block style marked as a definition
        // list is expanded into dl, dt and dd rules instead of a class rule.
        for (UserStyleType userStyleType : UserStyleTypes.getBlockUserStyles()) {
            Style style = theme.getStyle(userStyleType.getKey());
            if (style != null) {
                if (userStyleType.isDefinitionList()) {
                    rules.addDefinitionList(userStyleType.getKey());
                    continue;
                }
                rules.addRule(style, "." + userStyleType.getKey());
            }
        }
        for (UserStyleType userStyleType : UserStyleTypes.getTableUserStyles()) {
            String name = userStyleType.getKey();
            if (theme.getStyle(name) != null) {
                rules.addTable(name);
            }
        }
        for (UserStyleType userStyleType : UserStyleTypes.getCharacterUserStyles()) {
            Style style = theme.getStyle(userStyleType.getKey());
            if (style == null) {
                continue;
            }
            String customKey = userStyleType.getKey();
            String selector = "span." + userStyleType.getKey();
            rules.addRule(theme.getStyle(customKey), selector);
        }

        // Append the theme's custom css page
        WebPage cssPage = theme.getCssPage();
        if (cssPage != null) {
            // Custom rules follow every generated one, so at equal specificity they take
            // precedence.
            rules.addCss(cssPage.getCss());
        }

        // These rules bypass the builder and its prefix and are joined to its output with no
        // separator. Nested CSS applies the character and link styles inside ui-footnote and
        // ui-footnote-modal. Unlike the loop above, this one includes CALLOUT, as span.callout.
        StringBuilder footnoteRules = new StringBuilder();
        for (StyleType styleType : StyleType.getSupportedCharacters()) {
            Style style = theme.getStyleByType(styleType);
            if (styleType == StyleType.CALLOUT) {
                footnoteRules.append(String.format("ui-footnote, ui-footnote-modal { span.callout {%s}}", style.toCss()));
            } else {
                footnoteRules.append(String.format("ui-footnote, ui-footnote-modal { %s {%s}}", styleType.getHtmlTag(), style.toCss()));
            }
        }
        footnoteRules.append(String.format("ui-footnote, ui-footnote-modal { a {%s}}", theme.getStyleByType(StyleType.LINK).toCss()));
        return rules + "" + footnoteRules;
    }

    private void addRule(StyleType styleType, String selector) {
        // A missing style writes nothing.
        rules.addRule(theme.getStyleByType(styleType), selector);
    }

    private void addNumbering(StyleType styleType, String numberingClass) {
        Style style = theme.getStyleByType(styleType);
        rules.addSelector("span." + numberingClass + "_n");
        rules.addDeclaration("font-family", style.getValueOf(PropertyType.NUMBERING_FONT_FAMILY));
        rules.addDeclaration("font-size", style.getStringValue(PropertyType.NUMBERING_FONT_SIZE));
        // Blank values are dropped. "bold" in the font style and an explicit numbering weight can
        // both add font-weight, and the explicit one comes later and wins. "bold italic" with
        // weight 600 gives "font-weight: bold;font-style: italic;font-weight: 600;".
        if (style.hasProperty(PropertyType.NUMBERING_FONT_STYLE)) {
            String value = style.getStringValue(PropertyType.NUMBERING_FONT_STYLE);
            if (value.contains("bold")) {
                rules.addDeclaration("font-weight", "bold");
            }
            if (value.contains("italic")) {
                rules.addDeclaration("font-style", "italic");
            }
        }
        if (style.hasProperty(PropertyType.NUMBERING_FONT_WEIGHT)) {
            rules.addDeclaration("font-weight", style.getStringValue(PropertyType.NUMBERING_FONT_WEIGHT));
        }
        rules.addDeclaration("color", style.getStringValue(PropertyType.NUMBERING_COLOR));
        rules.addDeclaration("padding-right", style.getStringValue(PropertyType.NUMBERING_TEXT_INDENT));
        rules.flush();
    }

    private void addLabel(StyleType styleType, String selector) {
        Style style = theme.getStyleByType(styleType);
        final String label = style.getStringValue(PropertyType.LABEL);
        // Without a label, no :before rule is written at all.
        if (StringUtils.isBlank(label)) {
            return;
        }
        rules.addSelector(selector + ":before");
        // Every other property of the label style is copied as is, and LABEL becomes the generated
        // text. A label of Note gives "content: 'Note'".
        style.getProperties().forEach(p -> {
            if (p.getType() != PropertyType.LABEL) {
                rules.addRawDeclaration(p.toCss());
            } else {
                rules.addRawDeclaration(String.format("content: '%s'", label));
            }
        });
        rules.flush();
    }
}
