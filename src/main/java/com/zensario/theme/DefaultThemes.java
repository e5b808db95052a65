/*
 * Applies locale and dark-mode rule sets to a theme and seeds a new theme with numbering formats
 * for headings and captions. Rule sets come from one ThemeI18nCatalog instance, and the locale set
 * is applied before the dark set, so where both touch the same property, the dark set's value is
 * the one left.
 */
package com.zensario.theme;

import com.zensario.theme.loader.ThemeI18nCatalog;
import com.zensario.theme.loader.ThemeRuleSet;

public final class DefaultThemes
{
	public static void apply(Theme theme)
	{
		ThemeI18nCatalog catalog;
		ThemeRuleSet ruleSet;
		if ((ruleSet = (catalog = new ThemeI18nCatalog()).getByLocale(theme.getLocale())) != null)
		{
			ruleSet.apply(theme);
		}
		// Only a DARK theme gets the extra rule set stored under the key "dark", on top of
		// whatever the locale set applied.
		if (theme.getMode() == ThemeMode.DARK && (ruleSet = catalog.getByKey("dark")) != null)
		{
			ruleSet.apply(theme);
		}
	}

	public static Theme createDefault()
	{
		Theme theme = new Theme();
		// Each heading level's format repeats the counters of every level above it, so HEADING3
		// renders as, for example, 2.1.4.
		setNumberingFormat(theme, StyleType.HEADING1, "${h1_n}.");
		setNumberingFormat(theme, StyleType.HEADING2, "${h1_n}.${h2_n}.");
		setNumberingFormat(theme, StyleType.HEADING3, "${h1_n}.${h2_n}.${h3_n}.");
		setNumberingFormat(theme, StyleType.HEADING4, "${h1_n}.${h2_n}.${h3_n}.${h4_n}.");
		setNumberingFormat(theme, StyleType.HEADING5, "${h1_n}.${h2_n}.${h3_n}.${h4_n}.${h5_n}.");
		setNumberingFormat(theme, StyleType.IMAGE_CAPTION, "Figure ${n}.");
		setNumberingFormat(theme, StyleType.TABLE_CAPTION, "Table ${n}.");
		return theme;
	}

	/**
	 * A style without a numbering format gets both the format and a DECIMAL list style type, while
	 * an existing format only has its value replaced and keeps its current list style type.
	 */
	private static void setNumberingFormat(Theme theme, StyleType styleType, String format)
	{
		Style style = theme.getStyleByType(styleType);
		CssProperty property;
		if ((property = style.getProperty(PropertyType.NUMBERING_FORMAT)) == null)
		{
			style.putProperty(PropertyType.NUMBERING_FORMAT, format);
			style.putProperty(PropertyType.LIST_STYLE_TYPE, "DECIMAL");
		}
		else
		{
			property.setValue(format);
		}
	}
}
