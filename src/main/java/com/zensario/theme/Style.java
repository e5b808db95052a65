/*
 * Holds one named style as an ordered map of CSS properties, plus nested substyles keyed by name.
 * Properties are added first-wins, and each added property gets a back-reference to this style.
 * inheritFrom removes values that repeat the parent's, and toCss then renders what remains as one
 * declaration string. toJson writes the same data back in the shape StyleReader reads, nesting
 * substyles recursively.
 */
package com.zensario.theme;

import com.zensario.json.JsonObject;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;
import com.zensario.theme.numbering.SectionNumber;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Style {
	private final StyleType type;
	/**
	 * Insertion order is kept, so CSS and JSON output list properties in the order they were
	 * added.
	 */
	private final Map<PropertyType, CssProperty> properties = new LinkedHashMap<>();
	/**
	 * Keyed by each substyle's getName(), which by default is its lower-cased type name.
	 */
	private final Map<String, Style> substyles = new LinkedHashMap<>();
	private SectionNumber numbering;

	public Style(final String pTypeName) {
		// The name is upper-cased to find the StyleType constant, so "heading1" and "HEADING1"
		// resolve to the same type.
		this(StyleType.valueOf(pTypeName.toUpperCase()));
	}

	public Style(final StyleType pType) {
		type = pType;
	}

	public final StyleType getType() {
		return type;
	}

	public String getName() {
		return type.toString().toLowerCase();
	}

	public String getTagName() {
		// The four label types get an "r_" prefix on their lower-cased name, character styles use
		// their HTML tag, CODE uses "code_block", and every other type has no tag name.
		if (type == StyleType.NOTE_LABEL || type == StyleType.BOX_LABEL || type == StyleType.TIP_LABEL || type == StyleType.CAUTION_LABEL) {
			return "r_" + type.toString().toLowerCase();
		} else if (type.isCharacter()) {
			return type.getHtmlTag();
		} else if (type == StyleType.CODE) {
			return "code_block";
		} else {
			return null;
		}
	}

	public final boolean hasProperty(final PropertyType pPropertyType) {
		return properties.containsKey(pPropertyType);
	}

	public final Collection<CssProperty> getProperties() {
		return properties.values();
	}

	public final CssProperty getProperty(final PropertyType pPropertyType) {
		return properties.get(pPropertyType);
	}

	public final String getFontFamily() {
		return getValueOf(PropertyType.FONT_FAMILY);
	}

	public final String getValueOf(final PropertyType pPropertyType) {
		final CssProperty lProperty = properties.get(pPropertyType);
		return lProperty == null ? null : lProperty.getValue();
	}

	public final String getNumberingFormat() {
		final CssProperty lProperty = properties.get(PropertyType.NUMBERING_FORMAT);
		return lProperty == null ? null : lProperty.getValue();
	}

	/**
	 * An unset LINE_BREAK is worked out from HYPHENS: "true" gives "hyphens", otherwise code
	 * styles get "word_break_disabled" and all others "inherit". Any other unset type returns
	 * null.
	 */
	public final String getStringValue(final PropertyType pPropertyType) {
		final CssProperty lProperty = properties.get(pPropertyType);
		if (lProperty == null) {
			if (pPropertyType == PropertyType.LINE_BREAK) {
				final CssProperty lHyphensProperty = properties.get(PropertyType.HYPHENS);
				if (lHyphensProperty != null && "true".equals(lHyphensProperty.getValue())) {
					return "hyphens";
				} else {
					return type.isCode() ? "word_break_disabled" : "inherit";
				}
			} else {
				return null;
			}
		} else {
			return lProperty.getValue();
		}
	}

	public final String getStringOrDefault(final PropertyType pPropertyType, final String pDefault) {
		final String lString = getStringValue(pPropertyType);
		return StringUtils.isBlank(lString) ? pDefault : lString;
	}

	public final int getIntValue(final PropertyType pPropertyType) {
		final CssProperty lProperty = properties.get(pPropertyType);
		return lProperty == null ? 0 : lProperty.getIntValue();
	}

	public final double getDoubleValue(final PropertyType pPropertyType) {
		final CssProperty lProperty = properties.get(pPropertyType);
		return lProperty == null ? 0 : lProperty.getDoubleValue();
	}

	public final float getFloatValue(final PropertyType pPropertyType) {
		final CssProperty lProperty = properties.get(pPropertyType);
		return lProperty == null ? 0 : lProperty.getFloatValue();
	}

	public final Color getColor(final PropertyType pColorType) {
		final CssProperty lProperty = properties.get(pColorType);
		return lProperty == null ? null : lProperty.getColor();
	}

	public final boolean getBooleanValue(final PropertyType pPropertyType) {
		final CssProperty lProperty = properties.get(pPropertyType);
		return lProperty == null ? false : lProperty.getBooleanValue();
	}

	public final String getValueOrEmpty(final PropertyType pPropertyType) {
		final CssProperty lProperty = getProperty(pPropertyType);
		return lProperty == null ? "" : lProperty.getValue();
	}

	/**
	 * Created on the first call and cached, so later calls return the same SectionNumber built
	 * from this style.
	 */
	public final SectionNumber getNumbering() {
		if (numbering == null) {
			numbering = new SectionNumber(this);
		}
		return numbering;
	}

	public final void putProperty(final PropertyType pType, final String pValue) {
		addProperty(new CssProperty(pType, pValue));
	}

	/**
	 * The first value for a type wins, and later adds of the same type are ignored. Blank values
	 * are never stored, so an empty or whitespace-only value leaves the property absent;
	 * removeProperty must come first to replace a value.
	 */
	public final void addProperty(final CssProperty pProperty) {
		if (pProperty == null) {
			return;
		}

		if (!properties.containsKey(pProperty.getType()) && StringUtils.isNotBlank(pProperty.getValue())) {
			pProperty.setStyle(this);
			properties.put(pProperty.getType(), pProperty);
		}
	}

	public final void removeProperty(final PropertyType pProperty) {
		properties.remove(pProperty);
	}

	/**
	 * A second substyle with the same name replaces the earlier one.
	 */
	public final void addSubstyle(final Style pStyle) {
		substyles.put(pStyle.getName(), pStyle);
	}

	/**
	 * Looks up the key made of this style's name, '_' and the given name, so a style named "x"
	 * asked for "y" looks for "x_y". A miss returns a new empty style of this style's own type,
	 * which is not stored.
	 */
	public final Style getSubstyle(final String pSubstyleName) {
		final String lSubstyleKey = getName() + "_" + pSubstyleName;
		if (substyles.containsKey(lSubstyleKey)) {
			return substyles.get(lSubstyleKey);
		} else {
			return new Style(type);
		}
	}

	/**
	 * A miss returns a new empty style of the requested type, which is not stored, so callers
	 * always get a non-null style.
	 */
	public final Style getSubstyle(final StyleType pSubstyleType) {
		final String lSubstyleKey = pSubstyleType.toString().toLowerCase();
		if (substyles.containsKey(lSubstyleKey)) {
			return substyles.get(lSubstyleKey);
		} else {
			return new Style(pSubstyleType);
		}
	}

	public final Collection<Style> getSubstyles() {
		return substyles.values();
	}

	public final String getCssOfSubstyle(final StyleType pSubstyleType) {
		final String lSubstyleKey = pSubstyleType.toString().toLowerCase();
		return substyles.containsKey(lSubstyleKey) ? substyles.get(lSubstyleKey).toCss() : "";
	}

	public final String getCssOfSubstyle(final String pName) {
		final String lSubstyleKey = getName() + "_" + pName;
		return substyles.containsKey(lSubstyleKey) ? substyles.get(lSubstyleKey).toCss() : "";
	}

	/**
	 * Joins property declarations with a space and ends each with ';', giving for example "color:
	 * #000; font-size: 12px;". Font heading and monospace families and LABEL are never written,
	 * and caption side is written only for TABLE and USER_STYLE.
	 */
	public final String toCss() {
		final StringBuilder lCss = new StringBuilder();
		for (final CssProperty lProperty : properties.values()) {
			final PropertyType lPropertyType = lProperty.getType();
			if (lPropertyType != PropertyType.FONT_MONOSPACE_FAMILY && lPropertyType != PropertyType.FONT_HEADING_FAMILY && lPropertyType != PropertyType.LABEL && (type == StyleType.TABLE || type == StyleType.USER_STYLE || lPropertyType != PropertyType.CAPTION_SIDE)) {
				// Table alignment is turned into auto margins: "right" gives only margin-left:
				// auto, "center" gives both margins, and "left" gives nothing.
				if (type == StyleType.TABLE && lPropertyType == PropertyType.ALIGN_TABLE) {
					final String lValue = lProperty.getValue();
					if (lValue == null || "left".equals(lValue)) {
						continue;
					}
					if (lCss.length() > 0) {
						lCss.append(" ");
					}
					lCss.append("margin-left: auto;");
					if ("center".equals(lValue)) {
						lCss.append("margin-right: auto;");
					}
				} else if (type == StyleType.STEP1 && lPropertyType == PropertyType.TEXT_ALIGN) {
					final String lValue = lProperty.getValue();
					if (lValue != null && !"left".equals(lValue)) {
						lCss.append("justify-content: ").append(lValue).append(";");
					}
				} else if (lPropertyType == PropertyType.LIST_STYLE_TYPE && type != StyleType.ORDERED_LIST1 && type != StyleType.ORDERED_LIST2 && type != StyleType.ORDERED_LIST3 &&
						type != StyleType.UNORDERED_LIST1 && type != StyleType.UNORDERED_LIST2 && type != StyleType.UNORDERED_LIST3) {
					// list-style-type is only written for list styles
				} else {
					final String lCssText = lProperty.toCss();
					if (StringUtils.isBlank(lCssText)) {
						continue;
					}

					if (lCss.length() > 0) {
						lCss.append(" ");
					}
					lCss.append(lCssText).append(";");
				}
			}
		}

		return lCss.toString();
	}

	/**
	 * Drops each property whose value equals the parent's, so the shown properties are left to the
	 * parent. The root GENERAL style and a null parent are left unchanged.
	 */
	public final void inheritFrom(final Style pParentStyle) {
		if (type == StyleType.GENERAL || pParentStyle == null) {
			return;
		}

		CssProperty lParentProperty = pParentStyle.getProperty(PropertyType.FONT_FAMILY);

		// Headings and HEADLINE compare their font family with the parent's heading family, and
		// code styles with its monospace family, not with the plain font family.
		if (type.isHeading() || type == StyleType.HEADLINE) {
			lParentProperty = pParentStyle.getProperty(PropertyType.FONT_HEADING_FAMILY);
		} else if (type.isCode()) {
			lParentProperty = pParentStyle.getProperty(PropertyType.FONT_MONOSPACE_FAMILY);
		}

		if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.FONT_FAMILY))) {
			properties.remove(PropertyType.FONT_FAMILY);
		}

		lParentProperty = pParentStyle.getProperty(PropertyType.FONT_SIZE);
		if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.FONT_SIZE))) {
			properties.remove(PropertyType.FONT_SIZE);
		}

		// A font size of "1em" equals the inherited size, so it is dropped even when the parent
		// has a different value.
		if ("1em".equals(getStringValue(PropertyType.FONT_SIZE))) {
			properties.remove(PropertyType.FONT_SIZE);
		}

		// Footnotes and horizontal lines keep their color and text alignment even when these match
		// the parent's.
		if (type != StyleType.FOOTNOTE && type != StyleType.HORIZONTAL_LINE) {
			lParentProperty = pParentStyle.getProperty(PropertyType.COLOR);
			if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.COLOR))) {
				properties.remove(PropertyType.COLOR);
			}

			lParentProperty = pParentStyle.getProperty(PropertyType.TEXT_ALIGN);
			if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.TEXT_ALIGN))) {
				properties.remove(PropertyType.TEXT_ALIGN);
			}
		}

		lParentProperty = pParentStyle.getProperty(PropertyType.LINE_HEIGHT);
		if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.LINE_HEIGHT))) {
			properties.remove(PropertyType.LINE_HEIGHT);
		}

		lParentProperty = pParentStyle.getProperty(PropertyType.WORD_SPACING);
		if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.WORD_SPACING))) {
			properties.remove(PropertyType.WORD_SPACING);
		}

		lParentProperty = pParentStyle.getProperty(PropertyType.LETTER_SPACING);
		if (lParentProperty != null && lParentProperty.getValue().equals(getStringValue(PropertyType.LETTER_SPACING))) {
			properties.remove(PropertyType.LETTER_SPACING);
		}
	}

	/**
	 * GENERAL checks its body, heading and monospace families, while other styles check only their
	 * font family. If none matches, substyles are searched recursively, skipping a substyle that
	 * is this same object.
	 */
	public final boolean usesStandardFont() {
		boolean lUsesStandardFont;
		if (type == StyleType.GENERAL) {
			lUsesStandardFont = StandardType1FontType.include(getValueOf(PropertyType.FONT_FAMILY)) ||
					StandardType1FontType.include(getValueOf(PropertyType.FONT_HEADING_FAMILY)) ||
					StandardType1FontType.include(getValueOf(PropertyType.FONT_MONOSPACE_FAMILY));
		} else {
			lUsesStandardFont = StandardType1FontType.include(getValueOf(PropertyType.FONT_FAMILY));
		}

		if (lUsesStandardFont) {
			return true;
		} else {
			for (final Style lSubstyle : getSubstyles()) {
				if (this != lSubstyle && lSubstyle.usesStandardFont()) {
					return true;
				}
			}
		}

		return false;
	}

	public final JsonObject toJson() {
		final JsonObject lJsonObject = new JsonObject();
		lJsonObject.putString("type", type.toString().toLowerCase());
		lJsonObject.putObject("properties", (pJsonObject -> {
			this.properties.forEach((pType, pProperty) -> {
				if (pType == null || pProperty == null) {
					return;
				}

				// The combined position is split back into x and y keys, mirroring StyleReader; a
				// value that does not have exactly two space-separated parts is left out.
				if (pType == PropertyType.BACKGROUND_POSITION) {
					final String lBackgroundPosition = pProperty.getValue();

					if (StringUtils.isNotBlank(lBackgroundPosition)) {
						final String[] lValues = lBackgroundPosition.split(" ");
						if (lValues.length == 2) {
							pJsonObject.putString("background_position_x", lValues[0]);
							pJsonObject.putString("background_position_y", lValues[1]);
						}
					}
				} else {
					// Other properties are written under their lower-cased type name, which
					// parsePropertyType in StyleReader maps back.
					pJsonObject.putString(pType.toString().toLowerCase(), pProperty.getValue());
				}
			});
		}));

		lJsonObject.putObject("substyles", (pJsonObject -> {
			this.substyles.forEach((pName, pSubstyle) -> {
				// A style listed as its own substyle is skipped, which stops endless recursion
				// into toJson.
				if (pSubstyle == this) {
					return;
				}

				if (pName == null || pSubstyle == null) {
					return;
				}

				pJsonObject.putValue(pName.toLowerCase(), pSubstyle.toJson());
			});
		}));

		return lJsonObject;
	}
}
