/*
 * Page layout choices by column count, parsed from stored names and rendered as a value plus a
 * translated label for selection lists.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public enum LayoutStyle {
	NONE, COLUMN_2, COLUMN_3;

	/**
	 * A blank name gives NONE. Otherwise it must be an exact constant name, and valueOf throws for
	 * anything else.
	 */
	public static LayoutStyle get(String name) {
		if (StringUtils.isBlank(name)) {
			return NONE;
		} else {
			return LayoutStyle.valueOf(name);
		}
	}

	/**
	 * Yields the i18n key; for example, COLUMN_2 becomes "label.column_2".
	 */
	public final String getName() {
		if (NONE == this) {
			return "label.none";
		} else {
			return "label." + this.toString().toLowerCase();
		}
	}

	public final JsonObject toJson() {
		return JsonConverter.buildObject((obj) -> {
			obj.putString("value", this.name());
			obj.putString("name", I18n.translate(getName()));
		});
	}
}
