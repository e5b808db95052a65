/*
 * Supplies the theme part at word/theme/theme1.xml by returning bundled resource text, read
 * relative to WordMaker, as its template. Both prepare and writeContent are empty, so this class
 * adds nothing beyond that text.
 */
package com.zensario.word.defaults;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.util.AppUtils;
import com.zensario.word.WordMaker;
import com.zensario.word.part.XmlPart;

public final class DefaultThemePart extends XmlPart {

	public DefaultThemePart() {
		super("", "word/theme/theme1.xml");
	}

	@Override
	protected final String getTemplate() {
		return AppUtils.textHelper.readResourceText(WordMaker.class, "files/word/theme/theme1.xml");
	}

	@Override
	protected final void prepare() { }

	@Override
	protected final void writeContent(final XmlWriter xw) { }

}
