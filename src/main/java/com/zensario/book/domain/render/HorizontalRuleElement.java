/*
 * Renders a horizontal rule in three forms: an hr inside a div container for markup exports, one
 * HorizontalLineElement for PDF, and a rule added through the WordWriter for Word.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.HorizontalLineElement;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a horizontal rule
 */
final class HorizontalRuleElement extends BaseElement {

	HorizontalRuleElement() {
		super("div", "hr");
	}

	@Override
	protected void writeContent(ChapterElement element, XmlWriter xml) {
		xml.openTag("hr");
	}

	/**
	 * Left empty because a rule has no body; the hr from writeContent is its whole markup.
	 */
	@Override
	protected void writeBody(ChapterElement element, XmlWriter xml) {
	}

	@Override
	public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		List<ContentComponent> results = new ArrayList<>();
		results.add(new HorizontalLineElement());
		return results;
	}

	@Override
	public void writeWordContent(WordWriter wordWriter) {
		wordWriter.addHorizontalRule();
	}

}
