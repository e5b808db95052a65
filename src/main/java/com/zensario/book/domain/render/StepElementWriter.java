/*
 * Renders a numbered step element for the editor, HTML, PDF and Word. Outside edit mode every path
 * first applies the optional renumbering reset and then draws the next number for the element's
 * style type from the current NumberingContext, so numbers depend on the order in which step
 * elements are rendered. Edit mode writes an empty number paragraph and leaves the counter
 * untouched. The export type reaches writeContent only through the field set in applyCssMarginTop.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.step.StepParagraph;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * 步骤内容的Writer实现
 */
public final class StepElementWriter extends BaseElement {
	/** 步骤的内容 */
	private String content;

	/**
	 * Set only by applyCssMarginTop; until that has run it is null, and writeContent then takes
	 * the numbered, non-edit path.
	 */
	private ExportType exportType;

	public StepElementWriter() {
		super("div");
	}

	@Override
	protected final void applyCssMarginTop(ExportType exportType, ChapterElement element) {
		super.applyCssMarginTop(exportType, element);
		this.exportType = exportType;
	}

	@Override
	protected final void writeContent(ChapterElement element, XmlWriter html) {
		// The edit view leaves the number paragraph empty and never calls nextNumber, so the
		// counter does not advance while editing.
		if (exportType == ExportType.EDIT) {
			html.openTag("div", "class", "step_content");
			html.openTag("p", "class", "step1_n");
			html.openTag("/p");
			html.openTag("p").appendText(element.getContent()).openTag("/p");
			html.openTag("/div");
			return;
		}
		resetNumbering(element);
		html.openTag("p", "class", "step1_n").appendInt(NumberingContext.currentContext().nextNumber(element.getStyleType()))
				.openTag("/p");
		html.openTag("p").appendText(element.getContent()).openTag("/p");
	}

	@Override
	public final List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		resetNumbering(this.getElement());
		content = this.getElement().getContent();
		// The number is prepended as a step1_n span, so StepParagraph receives markup rather than
		// plain text; the content field is overwritten on every call.
		content = "<span class=\"step1_n\">" + NumberingContext.currentContext().nextNumber(this.getElement().getStyleType()) + "</span>"
				+ content;

		List<ContentComponent> components = new ArrayList<>();
		components.add(new StepParagraph(content));
		return components;
	}

	@Override
	public final void writeWordContent(WordWriter word) {
		ChapterElement element = this.getElement();
		resetNumbering(element);
		// Builds a prefix of the translated label in the writer's locale, then the number and a
		// period, e.g. number 3 gives "<label>… 3.</label> " before the content.
		String numberStr = String.format("<label>%s %d.</label> ", I18n.translateIn(word.getLocale(), "label.step1"),
				NumberingContext.currentContext().nextNumber(this.getElement().getStyleType()));
		String content = element.getContent();

		StyleType styleType = element.getStyleType();
		word.writeParagraph(styleType, numberStr + content, false);
	}

	/**
	 * Called before nextNumber on every path so a reset affects this step's own number; when
	 * "renumbered" is absent or false, counting simply continues.
	 */
	private static void resetNumbering(ChapterElement element) {
		if (element.getConfigBoolean("renumbered", false)) {
			NumberingContext.currentContext().resetLowerCounters(StyleType.HEADING5);
		}
	}
}
