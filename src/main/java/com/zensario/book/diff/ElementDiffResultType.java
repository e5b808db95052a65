/*
 * Lists the kinds of change a diff can report, each carrying a translation key that getLabel
 * resolves afresh on every call.
 */
package com.zensario.book.diff;

import com.zensario.base.tool.i18n.I18n;

public enum ElementDiffResultType {
	TYPE_CHANGE("label.element_type_change"),
	CONTENT_CHANGE("label.element_content_change"),
	CONFIG_CHANGE("label.element_config_change"),
	MOVE("label.element_move"),
	DELETE("label.element_delete"),
	INSERT("label.element_insert"),
	;

	private final String labelKey;

	ElementDiffResultType(final String labelKey) {
		this.labelKey = labelKey;
	}

	public final String getLabel() {
		return I18n.translate(this.labelKey);
	}

}
