/*
 * Wraps one typed style value, cleans it when it is built and turns it into numbers, a color, a
 * boolean or a CSS declaration on demand. The owning Style attaches itself through setStyle when
 * the property is added, and toCss reads that owner so it can drop caption side for image
 * captions. The numeric getters strip letters and percent signs before parsing, so unit suffixes
 * are ignored.
 */
package com.zensario.theme;

import com.zensario.theme.numbering.NumberStyle;
import com.zensario.util.ColorUtil;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CssProperty {
	private static final Logger LOGGER = Logger.getLogger(CssProperty.class.getName());

	private final PropertyType type;
	private String value;
	/**
	 * Set by Style.addProperty and only read by toCss; it stays null for a property that was never
	 * added to a style.
	 */
	private Style style;

	public CssProperty(final PropertyType pType, String pValue) {
		type = pType;
		if (StringUtils.isNotBlank(pValue)) {
			// Values ending in '%' are not URL-decoded, because URLDecoder throws
			// IllegalArgumentException on a trailing '%' with no two hex digits after it, as in
			// "50%".
			if (pValue.charAt(pValue.length() - 1) != '%') {
				try {
					pValue = URLDecoder.decode(pValue, "UTF-8");
				} catch (final UnsupportedEncodingException ex) {
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
			// Any '+' still left in an rgb( value, for instance when decoding was skipped, becomes
			// a space so the color parser sees separate components.
			if (pValue.startsWith("rgb(")) {
				pValue = pValue.replaceAll(Pattern.quote("+"), " ");
			}
		}

		value = pValue;
	}

	public final void setStyle(final Style pStyle) {
		style = pStyle;
	}

	public final PropertyType getType() {
		return type;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(final String pValue) {
		value = pValue;
	}

	public final String getUpperCaseValue() {
		return value == null ? null : value.toUpperCase();
	}

	/**
	 * Truncates toward zero after the double parse, so "12.7px" gives 12.
	 */
	public final int getIntValue() {
		return (int) getDoubleValue();
	}

	public final float getFloatValue() {
		if (value == null) {
			return 0;
		}
		// Removes ASCII letters, '|' and '%' before parsing, so "1.5em" parses as 1.5 and "50%" as
		// 50; a value made only of letters, such as "auto", gives 0.
		final String lString = value.replaceAll("[a-z|A-Z%]", "");
		return StringUtils.isNotBlank(lString) ? Float.parseFloat(lString) : 0;
	}

	public final double getDoubleValue() {
		if (value == null) {
			return 0;
		}
		final String lString = value.replaceAll("[a-z|A-Z%]", "");
		return StringUtils.isNotBlank(lString) ? new Double(lString) : 0;
	}

	/**
	 * Hex values starting with '#' go to Color.decode, and all other values go to the shared rgb
	 * parser; a null result from that parser gives a null color.
	 */
	public final Color getColor() {
		if (value == null) {
			return null;
		}

		if (value.startsWith("#")) {
			return Color.decode(value);
		}

		final int[] rgb = ColorUtil.COLOR_PARSER.parseRgb(value);
		return rgb == null ? null : new Color(rgb[0], rgb[1], rgb[2]);
	}

	public final boolean getBooleanValue() {
		return value == null ? false : Boolean.parseBoolean(value);
	}

	public final boolean isTop() {
		return "top".equals(value);
	}

	public final boolean isBottom() {
		return "bottom".equals(value);
	}

	/**
	 * Builds a single "name: value" declaration without the trailing semicolon, which Style.toCss
	 * appends. It returns an empty string when the value is blank or "inherit", or when the type
	 * is for numbering, so callers skip the property.
	 */
	public final String toCss() {
		if (StringUtils.isBlank(value) || value.equals("inherit")) {
			return "";
		}

		if (style != null && style.getType() == StyleType.IMAGE_CAPTION) {
			if (type == PropertyType.CAPTION_SIDE) {
				return "";
			}
		}

		if (type.isForNumbering()) {
			return "";
		}

		if (type == PropertyType.FONT_FAMILY) {
			// The replacement is written back into the stored value, so later getValue calls also
			// see single quotes.
			value = value.replace("\"", "'");

			// only emitted when the single quotes are balanced
			int quoteCount = 0;
			for (int i = 0; i < value.length(); i++) {
				if (value.charAt(i) == '\'') {
					quoteCount++;
				}
			}
			// For example, 'Open Sans', serif has two quotes and is emitted; a value with one
			// stray quote has an odd count and gives an empty string. Underscores in the names
			// become hyphens.
			return quoteCount % 2 == 0 ? "font-family: " + value.replace('_', '-') : "";

		}

		// A font style containing "bold" becomes a font weight, for example "bold italic" gives
		// "font-style: italic; font-weight: bold".
		if (type == PropertyType.FONT_STYLE && value.contains("bold")) {
			return value.contains("italic") ? "font-style: italic; font-weight: bold" : "font-weight: bold";
		}

		if (type.isBorderRadius()) {
			return BorderRadius.borderRadiusCss(this);
		}

		if (type == PropertyType.OPACITY) {
			// The value is a percentage without the sign: "50" or "5 0" becomes "opacity: 0.5".
			return "opacity: " + new Float(value.replaceAll("\\s", "")).floatValue() / 100;
		}

		if (type == PropertyType.LIST_STYLE_TYPE) {
			// The stored value is upper-cased to find the NumberStyle constant, and that
			// constant's CSS keyword is written instead of the raw value.
			final NumberStyle lNumberStyle = NumberStyle.valueOf(value.toUpperCase());
			return type.getName() + ": " + lNumberStyle.getCssKeyword();

		}

		// Only the three known line-break modes produce output; any other value, including the
		// "inherit" default from Style.getStringValue, gives nothing.
		if (type == PropertyType.LINE_BREAK) {
			if ("hyphens".equals(this.value)) {
				return "hyphens: auto; -webkit-hyphens: auto; word-break: normal; overflow-wrap: normal";
			} else if ("word_break_enabled".equals(this.value)) {
				return "hyphens: manual; -webkit-hyphens: manual; word-break: break-all; overflow-wrap: anywhere";
			} else if ("word_break_disabled".equals(this.value)) {
				return "hyphens: manual; -webkit-hyphens: manual; word-break: normal; overflow-wrap: normal";
			} else {
				return "";
			}
		}

		// The value is written as is, so underscores in it are not turned into hyphens.
		if (type == PropertyType.BACKGROUND_IMAGE) {
			return type.getName() + ": " + value;
		}

		// Underscores become hyphens in the value, for example "space_between" is written as
		// "space-between".
		return type.getName() + ": " + value.replace('_', '-');
	}

	public final boolean isEm() {
		return StringUtils.isNotBlank(value) && value.endsWith("em");
	}

	/**
	 * A value ending in "rem" also ends in "em", so isEm is true for rem values too.
	 */
	public final boolean isRem() {
		return StringUtils.isNotBlank(value) && value.endsWith("rem");
	}
}
