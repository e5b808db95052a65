package com.zensario.book.editor;

import com.zensario.theme.CssProperty;
import com.zensario.theme.CssRuleBuilder;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.UserStyleType;
import com.zensario.theme.UserStyleTypes;

/**
 * Provides the functionality to create the editor specific CSS from a {@link Theme}.
 *
 */
public final class ThemeCssWriter {

    /**
     * The builder is replaced on each pass, so instances are not safe to share across threads.
     */
    private CssRuleBuilder styleSheet;

    /**
     * Create the CSS code for the theme. The rules are wrapped in ".light" for the theme and
     * ".dark" for its dark theme.
     * @param theme the theme
     * @return the string
     */
    public String toCss(final Theme theme) {
        // The same four groups of rules are built twice, first for the theme and then for its dark
        // theme, each wrapped in its own class scope.
        styleSheet = new CssRuleBuilder("", theme);
        addCharacterRules(theme);
        addBlockRules(theme);
        addTableRules(theme);
        addSpanRules(theme);
        StringBuilder builder = new StringBuilder();
        builder.append(".light {");
        builder.append(styleSheet.toString());
        builder.append("}");
        Theme dark = theme.getDarkTheme();
        styleSheet = new CssRuleBuilder("", dark);
        addCharacterRules(dark);
        addBlockRules(dark);
        addTableRules(dark);
        addSpanRules(dark);
        builder.append(".dark {");
        builder.append(styleSheet.toString());
        builder.append("}");
        return builder.toString();
    }

    /**
     * Append the character element rules.
     * @param theme the theme
     */
    private void addCharacterRules(final Theme theme) {
        for (StyleType type : StyleType.getSupportedCharacters()) {
            // CALLOUT gets its own selector below, which also covers callout list bullets.
            if (type != StyleType.CALLOUT) {
                styleSheet.addRule(theme.getStyleByType(type), ".element " +
                        type.getHtmlTag());
                // KEYBOARD, INS and RT get no ":after" label content.
                if (type != StyleType.KEYBOARD && type != StyleType.INS && type != StyleType.RT) {
                    addContentRule(type.getName(), ".element " + type.getHtmlTag());
                }
            }
        }
        styleSheet.addRule(theme.getStyleByType(StyleType.CALLOUT), ".element span.callout, div.callout_list p span.callout.bullet");
        styleSheet.addRule(theme.getStyleByType(StyleType.LINK), ".element a");
    }

    /**
     * Append the CSS for the editor.
     * @param theme the theme
     */
    private void addBlockRules(final Theme theme) {
        for (UserStyleType type : UserStyleTypes.getBlockUserStyles()) {
            Style style = theme.getStyle(type.getKey());
            if (style == null) {
                continue;
            }
            // The vertical margins are removed for the editor view. These calls change the Style
            // objects that the theme returns.
            style.removeProperty(PropertyType.MARGIN_TOP);
            style.removeProperty(PropertyType.MARGIN_BOTTOM);
            // Normal block styles also lose all padding.
            if (type.isNormal()) {
                style.removeProperty(PropertyType.PADDING_TOP);
                style.removeProperty(PropertyType.PADDING_RIGHT);
                style.removeProperty(PropertyType.PADDING_BOTTOM);
                style.removeProperty(PropertyType.PADDING_LEFT);
            }
            CssProperty fontFamilyProperty = style.getProperty(PropertyType.FONT_FAMILY);
            if (fontFamilyProperty != null) {
                // " !important" is appended so the theme font wins over the editor's own styles.
                fontFamilyProperty.setValue(fontFamilyProperty.getValue() + " !important");
            }
            String selector = "." + type.getKey();
            if (type.isCodeOrAdmonition()) {
                selector = selector + " " + type.getInnerTag();
            }
            // Definition lists get their rules from addDefinitionList, so the selector and style
            // built above are not used for them.
            if (type.isDefinitionList()) {
                styleSheet.addDefinitionList(type.getKey());
            }
            else {
                styleSheet.addRule(style, selector);
            }
        }
    }

    /**
     * Append the table rules.
     * @param theme the theme
     */
    private void addTableRules(final Theme theme) {
        for (UserStyleType type : UserStyleTypes.getTableUserStyles()) {
            Style style = theme.getStyle(type.getKey());
            if (style == null) {
                continue;
            }
            style.removeProperty(PropertyType.MARGIN_TOP);
            style.removeProperty(PropertyType.MARGIN_BOTTOM);
            styleSheet.addTable(type.getKey());
        }
    }

    /**
     * Append the span rules.
     * @param theme the theme
     */
    private void addSpanRules(final Theme theme) {
        for (UserStyleType type : UserStyleTypes.getCharacterUserStyles()) {
            // The style may be null here, because unlike the block and table rules there is no
            // null check.
            styleSheet.addRule(theme.getStyle(type.getKey()), "span." + type.getKey());
            addContentRule(type.getName(), "span." + type.getKey());
        }
    }

    /**
     * Append the CSS rule for the content property.
     * @param content the content
     * @param selector the selector
     */
    private void addContentRule(final String content, final String selector) {
        // The content value is inserted between double quotes without escaping, so a name that
        // contains a quote breaks the rule.
        styleSheet.appendRule("content: \"" + content + "\";", new String[]{selector + ":after"});
    }

}
