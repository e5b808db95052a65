package com.zensario.word;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberStyle;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/** Theme lookups shared by the Word style and numbering parts. */
public final class StyleLookup {

	private StyleLookup() {
	}

	/**
	 * The number style of a list level from the theme's list style type (a NumberStyle name);
	 * decimal for ordered levels without one.
	 */
	public static NumberStyle lookupStyle(Theme theme, StyleType styleType) {
		// Decimal is also used when the value names no NumberStyle.
		return findNumberStyle(theme, styleType, NumberStyle.DECIMAL);
	}

	/**
	 * The level text of a bulleted list level, as the Wingdings character that draws the theme's
	 * bullet (the numbering part sets Wingdings for bulleted levels): disc, circle, square or dash.
	 */
	public static String lookupKeyword(Theme theme, StyleType styleType) {
		// The default branch covers disc and every non-bullet style, so a theme value such as
		// "decimal" gives the same text as disc.
		switch (findNumberStyle(theme, styleType, NumberStyle.DISC)) {
			case CIRCLE:
				return "\u00A1";
			case SQUARE:
				return "\u00A7";
			case DASH:
				return "\u2013";
			case NONE:
				return " ";
			default:
				return "l";
		}
	}

	/**
	 * The number style the theme's list style type of the style names (as a NumberStyle name or
	 * CSS keyword), else the fallback.
	 */
	private static NumberStyle findNumberStyle(Theme theme, StyleType styleType, NumberStyle fallback) {
		// A theme without this style gives the fallback.
		Style style = theme.getStyleByType(styleType);
		String value = style == null ? null : style.getStringValue(PropertyType.LIST_STYLE_TYPE);
		if (StringUtils.isNotBlank(value)) {
			for (NumberStyle numberStyle : NumberStyle.values()) {
				// The enum name and the CSS keyword are both compared ignoring case, and the first
				// match in declaration order wins.
				if (numberStyle.name().equalsIgnoreCase(value) || numberStyle.getCssKeyword().equalsIgnoreCase(value)) {
					return numberStyle;
				}
			}
		}
		return fallback;
	}

	/** Part, chapter, appendix, front and back matter titles. */
	public static boolean isTitleStyle(StyleType styleType) {
		return styleType == StyleType.PART_TITLE || styleType == StyleType.CHAPTER_TITLE
				|| styleType == StyleType.APPENDIX_TITLE || styleType == StyleType.FRONT_MATTER_TITLE
				|| styleType == StyleType.BACK_MATTER_TITLE;
	}

	/**
	 * The East Asian font for the book's language: a gothic face for headings and captions, a
	 * serif face for body text; null for other languages.
	 */
	public static String getEastAsiaFont(Locale locale, boolean heading) {
		if (locale == null) {
			return null;
		}
		// Only the language is compared, so every Chinese locale gets the same faces.
		switch (locale.getLanguage()) {
			case "ko":
				return heading ? "Malgun Gothic" : "Batang";
			case "ja":
				return heading ? "MS Gothic" : "MS Mincho";
			case "zh":
				return heading ? "SimHei" : "SimSun";
			default:
				return null;
		}
	}

	/**
	 * The text of a Word symbol (w:sym w:char, a hex code). Symbol fonts place their characters at
	 * F000 plus the code, so that offset is removed; a blank or unreadable code gives "".
	 */
	public static String resolveSymbol(String charCode) {
		if (StringUtils.isBlank(charCode)) {
			return "";
		}
		try {
			int code = Integer.parseInt(charCode.trim(), 16);
			// Only F000 to F0FF is shifted. For example, "F041" becomes 41, the letter "A"; codes
			// outside that range are used as they are.
			if (code >= 0xF000 && code <= 0xF0FF) {
				code -= 0xF000;
			}
			return new String(Character.toChars(code));
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
