/*
 * Renders a blank-space chapter element for the editor, HTML, PDF and Word, all driven by the
 * single "space_height" integer that getSpaceHeight reads from the element config. The editor
 * shows a translated label with the raw height, HTML emits an empty paragraph, PDF gets one spacer
 * component of that height, and Word approximates the gap with a run of empty paragraphs.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.model.Model;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.SpacerElement;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * 空白元素的 Writer 实现
 */
final class SpaceElementWriter extends BaseElement {

	SpaceElementWriter() {
		super("p");
	}

	@Override
	protected final void writeContent(ChapterElement element, XmlWriter html) {
		// The editor preview shows the configured number as stored, including zero, rather than
		// the height actually applied.
		html.appendText(I18n.translate("label.space")).openTag("span", "class", "parameter").appendInt(getSpaceHeight())
				.openTag("/span");
	}

	@Override
	public final String render(Theme theme, ExportType exportType) {
		Model element = this.getElement();
		XmlWriter html = new XmlWriter();

		int spaceHeight = this.getSpaceHeight();
		// A zero or negative height yields no height rule, so only the "element space" class
		// governs the gap.
		String style = spaceHeight > 0 ? ("height: " + spaceHeight + "px;") : null;

		html.openTag("p", "id", element.getId(), "class", "element space", "style", style);
		html.openTag("/p");

		return html.toString();
	}

	@Override
	public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		List<ContentComponent> components = new ArrayList<>();
		int spaceHeight = this.getSpaceHeight();
		components.add(new SpacerElement(spaceHeight));
		return components;
	}

	@Override
	public final void writeWordContent(WordWriter word) {
		int spaceHeight = this.getSpaceHeight();
		// Height becomes a paragraph count, one per 15 units, with integer division and at least
		// one: 40 gives 2, 10 gives 1, negatives give 1, and zero gives 5.
		int rowCount = spaceHeight == 0 ? 5 : Math.max(1, spaceHeight / 15);
		for (int i = 0; i < rowCount; i++) {
			word.addEmptyParagraph();
		}
	}

	private int getSpaceHeight() {
		ChapterElement element = this.getElement();
		int spaceHeight = element.getConfigInt("space_height");
		return spaceHeight;
	}

}
