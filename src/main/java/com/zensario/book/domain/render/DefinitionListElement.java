/*
 * Renders an abbreviation list element for each output: the editor label, the HTML body, the PDF
 * components and the Word paragraphs. All of these except the label come from the same term list,
 * which findTerms resolves through Abbreviation.fromElement. Each term contributes its name, and
 * its description only when that is not blank. When the element resolves to no abbreviation list,
 * every output is empty apart from the translated label.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.glossary.Abbreviation;
import com.zensario.book.glossary.Term;
import com.zensario.json.JsonObject;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.DefinitionList;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abbreviation list rendering: the terms of the element's abbreviation list as a definition list.
 */
public final class DefinitionListElement extends BaseElement {

	/**
	 * Passes the tags div and dl to BaseElement.
	 */
	DefinitionListElement() {
		super("div", "dl");
	}

	@Override
	protected void writeContent(ChapterElement element, XmlWriter xml) {
		// The label is always written; the span naming the list, with its id as data-value, is
		// added only when the element resolves to one.
		Abbreviation abbreviation = Abbreviation.fromElement(element);
		xml.appendText(I18n.translate("label.abbreviation"));
		if (abbreviation != null) {
			xml.openTag("span", "class", "parameter", "data-value", abbreviation.getId()).appendHtml(abbreviation.getName())
					.openTag("/span");
		}
	}

	@Override
	protected void writeBody(ChapterElement element, XmlWriter xml) {
		// Each term becomes a dt, with the term id as its anchor, followed by a dd; a blank
		// description still gives an empty dd, so dt and dd stay paired.
		for (Term term : findTerms(element)) {
			JsonObject json = term.getJson();
			xml.openTag("dt", "id", term.getId()).appendHtml(json.getString("name")).openTag("/dt");
			xml.openTag("dd");
			String description = json.getString("description");
			if (StringUtils.isNotBlank(description)) {
				xml.openTag("p").appendHtml(description).openTag("/p");
			}
			xml.openTag("/dd");
		}
	}

	@Override
	protected String elementClass(ChapterElement element, ExportType exportType) {
		String additionalClass = super.elementClass(element, exportType);
		// HTML-based and EPUB exports add the class definition_list to the base classes; other
		// export types keep the base class alone.
		if (exportType.isHtmlBased() || exportType == ExportType.EPUB) {
			additionalClass = additionalClass + " definition_list";
		}
		return additionalClass;
	}

	@Override
	public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		List<ContentComponent> results = new ArrayList<>();
		// Each term adds one DefinitionList for its name and, if its description is not blank, a
		// second one; e.g. two terms with one description give three components.
		for (Term term : findTerms(getElement())) {
			JsonObject json = term.getJson();
			results.add(new DefinitionList(json.getString("name"), styleCache.getStyle("definition_list_term"),
					"definition_list"));
			String description = json.getString("description");
			if (StringUtils.isNotBlank(description)) {
				results.add(new DefinitionList(description, styleCache.getStyle("definition_list_description"),
						"definition_list"));
			}
		}
		// Only the first component gets enableTopMinimum and only the last gets
		// enableBottomMinimum; a single component gets both. The isEmpty check keeps get(0) from
		// failing when there are no terms.
		if (!results.isEmpty()) {
			((DefinitionList) results.get(0)).enableTopMinimum();
			((DefinitionList) results.get(results.size() - 1)).enableBottomMinimum();
		}
		return results;
	}

	@Override
	public void writeWordContent(WordWriter wordWriter) {
		for (Term term : findTerms(getElement())) {
			JsonObject json = term.getJson();
			wordWriter.writeParagraph(StyleType.DEFINITION_LIST_TERM, json.getString("name"), false);
			String description = json.getString("description");
			if (StringUtils.isNotBlank(description)) {
				wordWriter.writeParagraph(StyleType.DEFINITION_LIST_DESCRIPTION, description, false);
			}
		}
	}

	/**
	 * Returns an empty list rather than null when the element has no abbreviation list, so the
	 * callers loop without a null check.
	 */
	private static List<Term> findTerms(ChapterElement element) {
		Abbreviation abbreviation = Abbreviation.fromElement(element);
		return abbreviation != null ? abbreviation.getTerms() : Collections.emptyList();
	}
}
