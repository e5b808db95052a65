/*
 * Filter kinds; getName translates label.task or label.document.
 */
package com.zensario.task.domain;

import com.zensario.base.tool.i18n.I18n;

public enum FilterType {
	
	TASK,
	DOCUMENT;

	public final String getName() {
		return I18n.translate("label." + toString().toLowerCase());
	}

}
