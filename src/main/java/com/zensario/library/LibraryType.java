/*
 * Enumerates the kinds of library item and groups them: menu-level kinds, kinds backed by a
 * document, kinds backed by a link, and leaf kinds that take no children.
 */
package com.zensario.library;

import com.zensario.base.tool.i18n.I18n;

public enum LibraryType {
	MENU, MENU_DOCUMENT, MENU_LINK, MENU_GLOSSARY, COLUMN, DOCUMENT, GROUP, LINK, HTML;
	public final boolean isMenu() {
		return this == MENU || this == MENU_DOCUMENT || this == MENU_LINK || this == MENU_GLOSSARY;
	}
	public final String getName() {
		if (this == MENU_GLOSSARY)
			return I18n.translate("label.glossary");
		// The label key is "label." plus the lowercase constant, e.g. MENU_LINK looks up
		// "label.menu_link"; MENU_GLOSSARY uses "label.glossary" instead.
		return I18n.translate("label." + toString().toLowerCase());
	}
	public final boolean supportDocument() {
		return this == MENU_DOCUMENT || this == DOCUMENT;
	}
	public final boolean supportLink() {
		return this == MENU_LINK || this == LINK;
	}
	public final boolean isLeaf() {
		return supportDocument() || supportLink() || this == MENU_GLOSSARY || this == HTML;
	}
}
