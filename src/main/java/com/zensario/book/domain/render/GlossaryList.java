/*
 * Renders a glossary element as a definition list for markup exports, PDF and Word, using the
 * terms of the glossary that GlossaryCache links to the chapter element. All three paths get their
 * terms from findTerms, which picks the entries for the locale of the book whose chapter is in the
 * current NumberingContext, so that context must be set before any render call. writeContent
 * writes a translated label and the glossary name, and writeBody writes the dt/dd pairs. The PDF
 * and Word paths share getDescriptionParagraphs to split each description into paragraphs.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.glossary.Glossary;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.TermEntry;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.list.DefinitionList;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Glossary rendering
 */
public final class GlossaryList extends BaseElement {

	GlossaryList() {
		super("div", "dl");
	}

	@Override
	protected void writeContent(ChapterElement element, XmlWriter xml) {
		Glossary glossary = GlossaryCache.getInstance().getGlossaryOf(element);
		xml.appendText(I18n.translate("label.glossary"));
		if (glossary != null) {
			xml.openTag("span", "class", "parameter", "data-value", glossary.getId()).appendHtml(glossary.getName())
					.openTag("/span");
		}
	}

	@Override
	protected void writeBody(ChapterElement element, XmlWriter xml) {
		List<TermEntry> terms = findTerms(element);
		for (TermEntry e : terms) {
			xml.openTag("dt", "id", e.getId()).appendHtml(e.getName()).openTag("/dt");
			xml.openTag("dd");
			String preformattedDescription = e.getDescription();
			if (StringUtils.isNotBlank(preformattedDescription)) {
				// A description that already starts with <p> is taken as finished markup and
				// written unescaped through appendText. Otherwise each non-blank value becomes its
				// own escaped paragraph. A blank description leaves the dd empty.
				if (preformattedDescription.startsWith("<p>")) {
					xml.appendText(preformattedDescription);
				} else {
					for (String paragraph : e.getDescriptionValues()) {
						if (StringUtils.isNotBlank(paragraph)) {
							xml.openTag("p").appendHtml(paragraph).openTag("/p");
						}
					}
				}
			}
			xml.openTag("/dd");
		}
	}

	@Override
	protected String elementClass(ChapterElement element, ExportType exportType) {
		String additionalClass = super.elementClass(element, exportType);
		// Only HTML-based and EPUB exports get the extra definition_list class; every other export
		// type keeps the base class unchanged.
		if (exportType.isHtmlBased() || exportType == ExportType.EPUB) {
			additionalClass = additionalClass + " definition_list";
		}
		return additionalClass;
	}

	@Override
	public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		List<ContentComponent> results = new ArrayList<>();
		List<TermEntry> terms = findTerms(getElement());
		for (TermEntry term : terms) {
			results.add(new DefinitionList(term.getName(), styleCache.getStyle("definition_list_term"),
					"definition_list"));
			for (String paragraph : getDescriptionParagraphs(term)) {
				results.add(new DefinitionList(paragraph, styleCache.getStyle("definition_list_description"),
						"definition_list"));
			}
		}
		// Every component added above is a DefinitionList, so these casts hold. The first
		// component gets the top minimum and the last gets the bottom minimum; for one term with
		// no description, that is the same component.
		if (!results.isEmpty()) {
			((DefinitionList) results.get(0)).enableTopMinimum();
			((DefinitionList) results.get(results.size() - 1)).enableBottomMinimum();
		}
		return results;
	}

	private List<TermEntry> findTerms(ChapterElement element) {
		Glossary glossary = GlossaryCache.getInstance().getGlossaryOf(element);
		List<TermEntry> terms;
		if (glossary != null) {
			// The locale comes from the book of the current context chapter, not from the element.
			// A missing glossary gives an empty list, so callers render nothing.
			terms = glossary.getEntriesForLocale(NumberingContext.currentContext().getChapter().getBook().getLocale());
		} else {
			terms = Collections.emptyList();
		}
		return terms;
	}

	@Override
	public void writeWordContent(WordWriter wordWriter) {
		List<TermEntry> terms = findTerms(getElement());

		for (TermEntry term : terms) {
			wordWriter.writeParagraph(StyleType.DEFINITION_LIST_TERM, term.getName(), false);
			for (String paragraph : getDescriptionParagraphs(term)) {
				wordWriter.writeParagraph(StyleType.DEFINITION_LIST_DESCRIPTION, paragraph, false);
			}
		}
	}

	private static List<String> getDescriptionParagraphs(TermEntry term) {
		String description = term.getDescription();
		List<String> results = Collections.emptyList();
		if (StringUtils.isNotBlank(description)) {
			results = new ArrayList<>();
			// Markup descriptions are split on closing tags: "<p>A</p><p>B</p>" gives "<p>A" and
			// "<p>B", which become "A" and "B" once the leading tag is cut, and blank pieces are
			// dropped. A blank description returns the immutable empty list.
			if (description.startsWith("<p>")) {
				for (String paragraph : description.split("</p>")) {
					paragraph = paragraph.startsWith("<p>") ? paragraph.substring(3) : paragraph;
					if (StringUtils.isNotBlank(paragraph)) {
						results.add(paragraph);
					}
				}
			} else {
				for (String paragraph : term.getDescriptionValues()) {
					if (StringUtils.isNotBlank(paragraph)) {
						results.add(paragraph);
					}
				}
			}
		}
		return results;
	}

}
