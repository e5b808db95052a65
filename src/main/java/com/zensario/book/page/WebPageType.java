/*
 * Lists the stored page kinds, gives each a display label and groups the stylesheet and font kinds
 * under isCss.
 */
package com.zensario.book.page;

import com.zensario.base.tool.i18n.I18n;

/**
 * Enumerates WebPage types.
 */
public enum WebPageType {

	PAGE, LOGIN_CSS, BANNER_CSS, CSS, JAVASCRIPT, WEB_FONT, IMAGE_ASSET, JSON, JSON_ES_TABLE, TEXT, ROBOTS;

	public final String getLabel() {
		if (this == TEXT) {
			return "TEXT";
		} else if (this == JSON) {
			return "JSON";
		}
		// The key is label. plus the lowercase name, e.g. label.page.
		return I18n.translate("label." + toString().toLowerCase());
	}

	public final boolean isCss() {
		return this == CSS || this == LOGIN_CSS || this == BANNER_CSS || this == WEB_FONT;
	}

}
