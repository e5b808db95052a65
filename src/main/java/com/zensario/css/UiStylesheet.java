/*
 * Produces the UI stylesheet text by concatenating, with no separators, three parts: a ui-icon
 * rule, the color registry's root CSS, and one font-family rule each for Korean, Japanese and
 * Chinese pages. The FILL_ICON preference chooses the icon fill and color. A non-blank
 * per-language entry in the WEB_FONT preference replaces the built-in font list.
 */
package com.zensario.css;

import com.zensario.base.domain.Preference;
import com.zensario.color.ColorRegistry;

import org.apache.commons.lang3.StringUtils;

public final class UiStylesheet {
	public final String build() {        
        String css = "ui-icon {";
        // With FILL_ICON on, icons use FILL 1 and --font-color-400; otherwise they use FILL 0 and
        // --font-color-200. Weight, grade and optical size stay the same.
        if(Preference.FILL_ICON.isTrue()) {
        	css += "font-variation-settings: \"FILL\" 1, \"wght\" 100, \"GRAD\" 0, \"opsz\" 24;";
        	css += "color: var(--font-color-400);";
        }
        else {
            css += "font-variation-settings: \"FILL\" 0, \"wght\" 100, \"GRAD\" 0, \"opsz\" 24;";
        	css += "color: var(--font-color-200);";
        }
        css += "}";
        
        //Append root css - colors
        css += ColorRegistry.rootCss();
        
        //Set a font family per language; a custom font setting replaces the default one
        RuleList rules = new RuleList();
        this.addFontRule(rules, "ko", "\"Noto Sans KR\", \"Malgun Gothic\", system-ui, sans-serif");
        this.addFontRule(rules, "ja", "\"Hiragino Sans\", \"Yu Gothic\", Meiryo, \"Noto Sans JP\", \"Noto Sans CJK JP\", system-ui, -apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, sans-serif");
        this.addFontRule(rules, "zh", "\"PingFang SC\", \"Microsoft YaHei\", \"Noto Sans SC\", \"Noto Sans CJK SC\", system-ui, -apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, sans-serif");
        return css + rules.toCss();
	}

	private static String getWebFont(String lang) {
		//If there is a custom font setting for the language:
		String webFont = Preference.WEB_FONT.getJsonObject().getString(lang);
		// A blank or null value yields null, so addFontRule falls back to its default list.
		if(StringUtils.isNotBlank(webFont)) {
			return webFont;
		}
		return null;
	}
	
	private void addFontRule(RuleList rules, String lang, String defaultDeclarationValue){
		String fontFamily = this.getWebFont(lang);
		if(fontFamily == null) {
			fontFamily = defaultDeclarationValue;
		}
		
		// For lang "ko" this gives the selector "html.ko, html.ko input, html.ko select, html.ko
		// textarea, html.ko .element code:after" and declarations "font-family: <fonts>;".
		String root = "html." + lang;
		CssRule rule = new CssRule();
		rule.addSelector(root);
		rule.addSelector(root + " input");
		rule.addSelector(root + " select");
		rule.addSelector(root + " textarea");
		rule.addSelector(root + " .element code:after");
		rule.addDeclaration("font-family", fontFamily);
		rules.addRule(rule);
	}
	
}
