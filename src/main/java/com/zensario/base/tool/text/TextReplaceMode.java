/*
 * Reads case wrappers such as capitalize(x), uppercase(x) or lowercase(x) around a placeholder
 * name. getMode picks the mode, getName strips the wrapper, and getValue applies the case change
 * to the resolved value.
 */
package com.zensario.base.tool.text;

import org.apache.commons.lang3.StringUtils;

public enum TextReplaceMode {
	NORMAL, CAPITALIZE, UPPER_CASE, LOWER_CASE;
	public static TextReplaceMode getMode(String name) {
		// A name must end in ")" to carry a wrapper; otherwise it is taken as it is.
		if (!name.endsWith(")")) {
			return NORMAL;
		}
		if (name.startsWith("capitalize(")) {
			return CAPITALIZE;
		} else if (name.startsWith("uppercase(")) {
			return UPPER_CASE;
		} else if (name.startsWith("lowercase(")) {
			return LOWER_CASE;
		}
		return NORMAL;
	}

	public final String getName(String name) {
		if (this == TextReplaceMode.CAPITALIZE) {
			// 11 is the length of "capitalize(", so "capitalize(user)" gives "user".
			return name.substring(11, name.length() - 1);
		} else if (this == TextReplaceMode.UPPER_CASE) {
			// 10 is the length of "uppercase(", and also of "lowercase(" below.
			return name.substring(10, name.length() - 1);
		} else if (this == TextReplaceMode.LOWER_CASE) {
			return name.substring(10, name.length() - 1);
		} else {
			return name;
		}
	}

	public final String getValue(TextReplacer.ParameterValue value) {
		if (value == null) {
			return null;
		}
		return getValue(value.getValue());
	}

	public final String getValue(String value) {
		if (value == null) {
			return null;
		}
		if (this == TextReplaceMode.CAPITALIZE) {
			return StringUtils.capitalize(value);
		} else if (this == TextReplaceMode.UPPER_CASE) {
			// toUpperCase and toLowerCase without arguments use the default locale.
			return value.toUpperCase();
		} else if (this == TextReplaceMode.LOWER_CASE) {
			return value.toLowerCase();
		} else {
			return value;
		}
	}
}
