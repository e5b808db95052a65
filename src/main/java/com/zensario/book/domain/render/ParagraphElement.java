/*
 * Renders paragraph elements as p tags, and in EDIT export wraps the inherited content in a span.
 * For PDF it creates one HeadlineBlock from the raw element content, and Word output comes from
 * the base class.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.HeadlineBlock;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders paragraph elements in different formats.
 */
public final class ParagraphElement extends BaseElement {

	/**
	 * Captured in applyCssMarginTop and read by writeContent, so the span is added only when that
	 * hook has already run for an EDIT export.
	 */
	private ExportType exportType;

	public ParagraphElement() {
		super("p");
	}

	@Override
	protected void applyCssMarginTop(ExportType exportType, ChapterElement element) {
		super.applyCssMarginTop(exportType, element);
		this.exportType = exportType;
	}

	@Override
	protected void writeContent(ChapterElement element, XmlWriter xml) {
		if (exportType == ExportType.EDIT) {
			xml.openTag("span");
		}
		super.writeContent(element, xml);
		if (exportType == ExportType.EDIT) {
			xml.openTag("/span");
		}

	}

	@Override
	public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		List<ContentComponent> results = new ArrayList<>();
		results.add(new HeadlineBlock(getElement().getContent()));
		return results;
	}

}
