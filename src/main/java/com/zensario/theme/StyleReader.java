/*
 * Builds a Style from its JSON form: build creates the style, applies its own "properties" object,
 * then creates and fills each entry of "substyles". applyProperties turns each known key into a
 * property, joining object and array values into space-separated strings and merging the x and y
 * background positions. Because Style.addProperty keeps the first value, the defaults that build
 * adds after the JSON values only take effect when the JSON left them unset.
 */
package com.zensario.theme;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.theme.numbering.NumberStyle;

import org.apache.commons.lang3.StringUtils;

public final class StyleReader {
	private final Style style;
	private final JsonObject json;

	public StyleReader(final String pTypeName, final JsonObject pJson) {
		// Names recognised as user style names get a UserStyle; all others must match a StyleType
		// constant.
		style = UserStyleTypes.isUserStyleName(pTypeName) ? new UserStyle(pTypeName) : new Style(pTypeName);
		json = pJson;
	}

	public final Style build() {
		final StyleType lType = style.getType();
		if (json.hasKey("properties")) {
			applyProperties(style, json.getObject("properties"));
			// Superscript and subscript get their vertical alignment here only if the JSON gave
			// none, and only when a "properties" key is present.
			if (lType == StyleType.SUPERSCRIPT) {
				style.putProperty(PropertyType.VERTICAL_ALIGN, "super");
			} else if (lType == StyleType.SUBSCRIPT) {
				style.putProperty(PropertyType.VERTICAL_ALIGN, "sub");
			}
		}

		if (json.hasKey("substyles")) {
			final JsonObject lJsonSubstyles = json.getObject("substyles");
			lJsonSubstyles.getKeys().forEach(pSubstyleName -> {
				// Under a USER_STYLE parent each key becomes a UserStyle of that name; otherwise
				// the key is upper-cased and must be a StyleType constant.
				final Style lSubstyle = style.getType() == StyleType.USER_STYLE ? new UserStyle(pSubstyleName) : new Style(StyleType.valueOf(pSubstyleName.toUpperCase()));
				// The substyle is stored before its properties are applied; the map holds the same
				// object, so the properties still show up through the parent.
				style.addSubstyle(lSubstyle);
				applyProperties(lSubstyle, lJsonSubstyles.getObject(pSubstyleName).getObject("properties"));

				// Footnote items default to decimal numbering when their JSON sets no list style
				// type.
				if (lSubstyle.getType() == StyleType.FOOTNOTE_ITEM) {
					lSubstyle.putProperty(PropertyType.LIST_STYLE_TYPE, NumberStyle.DECIMAL.toString());
				}
			});
		}

		return style;
	}

	private void applyProperties(final Style pStyle, final JsonObject pJsonProperties) {
		pJsonProperties.getKeys().forEach(pPropertyName -> {
			// the y position is consumed together with the x position
			if (pPropertyName.equals("background_position_y")) {
				return;
			} else if (pPropertyName.equals("background_position_x")) {
				final String lX = pJsonProperties.getString("background_position_x");
				final String lY = pJsonProperties.getString("background_position_y");
				if (StringUtils.isNotBlank(lX) || StringUtils.isNotBlank(lY)) {
					// A blank side becomes "0px", so x "10px" with no y gives "10px 0px"; with
					// both blank no property is stored.
					pStyle.putProperty(PropertyType.BACKGROUND_POSITION, (StringUtils.isBlank(lX) ? "0px" : lX) + " " + (StringUtils.isBlank(lY) ? "0px" : lY));
				}
				return;
			}

			final PropertyType lPropertyType = parsePropertyType(pPropertyName);
			// A table footnote is stored as "true" only when the JSON value is true, so false
			// leaves it unset.
			if (lPropertyType == PropertyType.TABLE_FOOTNOTE) {
				if (pJsonProperties.isTrue(pPropertyName)) {
					pStyle.putProperty(lPropertyType, "true");
				}
			} else if (lPropertyType != null) {
				final JsonValue lTextDecorationValue = pJsonProperties.getValue(pPropertyName);
				if (lTextDecorationValue != null) {
					// An object keeps the keys whose value is true, joined by spaces:
					// {"underline": true, "overline": false} gives "underline". If no key is true
					// the result is blank and addProperty drops it.
					if (lTextDecorationValue instanceof JsonObject) {
						final JsonObject lTextDecorationJsonObject = (JsonObject) lTextDecorationValue;
						final StringBuilder sb = new StringBuilder();
						lTextDecorationJsonObject.getKeys().forEach(pKey -> {
							if (lTextDecorationJsonObject.isTrue(pKey)) {
								if (sb.length() > 0) {
									sb.append(" ");
								}
								sb.append(pKey);
							}
						});
						pStyle.putProperty(lPropertyType, sb.toString());
					} else if (lTextDecorationValue instanceof JsonArray) {
						final JsonArray lTextDecorationJsonArray = (JsonArray) lTextDecorationValue;
						final StringBuilder sb = new StringBuilder();
						lTextDecorationJsonArray.forEachString(pTextDecoration -> {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(pTextDecoration);
						});
						pStyle.putProperty(lPropertyType, sb.toString());
					} else {
						pStyle.putProperty(lPropertyType, pJsonProperties.getString(pPropertyName));
					}
				}
			}
		});
	}

	/**
	 * Returns null for a name with no matching constant, and the caller then ignores that key.
	 */
	private static PropertyType parsePropertyType(final String pPropertyName) {
		try {
			return PropertyType.valueOf(pPropertyName.toUpperCase());
		} catch (final Throwable e) {
			return null;
		}
	}
}
