/*
 * Renders heading elements to HTML, PDF outline entries and Word, taking the tag level from the
 * element type. In main chapters and appendices the theme CSS for the heading style is placed
 * before the text. In other chapters the lower counters of the current NumberingContext are reset
 * instead. Web exports also use the context breadcrumb: it is rendered before the heading, and a
 * link to this heading is then stored in it.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.breadcrumb.Breadcrumb;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.text.OutlineEntry;
import com.zensario.pdf.style.StyleCache;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;
import com.zensario.word.writer.WordWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders heading elements in different formats.
 */
public final class HeadingElement extends BaseElement {

	/**
	 * Set only in applyCssMarginTop and read by writeContent and writeBody, so that hook must run
	 * first for the same export; writeBody dereferences it directly.
	 */
	private ExportType exportType;

	@Override
	protected void applyCssMarginTop(ExportType exportType, ChapterElement element) {
		super.applyCssMarginTop(exportType, element);
		this.exportType = exportType;
	}

	@Override
	protected String elementClass(ChapterElement element, ExportType exportType) {
		String elementClass = super.elementClass(element, exportType);
		// The exclude_from_numbering class is added only in EDIT export, and only for HEADING1
		// elements flagged as excluded from numbering.
		if (exportType == ExportType.EDIT && element.getStyleType() == StyleType.HEADING1
				&& element.isExcludedFromNumbering()) {
			elementClass = elementClass + " exclude_from_numbering";
		}
		return elementClass;
	}

	@Override
	public void setElement(ChapterElement chapterElement) {
		super.setElement(chapterElement);
		// The level comes from the type name: heading3 gives h3 for both the tag and the
		// container.
		setTagName("h" + chapterElement.getType().replace("heading", ""));
		setContainerTag("h" + chapterElement.getType().replace("heading", ""));
	}

	@Override
	protected void writeContent(ChapterElement element, XmlWriter xml) {
		// In EDIT export the heading text is wrapped in a p inside the heading tag.
		if (exportType == ExportType.EDIT) {
			xml.openTag("p");
		}
		xml.appendText(element.getContent());
		if (exportType == ExportType.EDIT) {
			xml.openTag("/p");
		}
	}

	@Override
	protected void writeBody(ChapterElement element, XmlWriter xml) {
		Breadcrumb breadcrumb = null;
		if (exportType.isWeb()) {
			breadcrumb = NumberingContext.currentContext().getRenderer();
			if (breadcrumb != null) {
				breadcrumb.render(xml, element.getStyleType());
			}
		}
		// The type name maps to the style constant by upper-casing, so heading2 becomes HEADING2;
		// a type with no matching StyleType name makes valueOf throw.
		StyleType styleType = StyleType.valueOf(element.getType().toUpperCase());
		String elementContent = "<span>" + element.getContent() + "</span>";
		Chapter chapter = NumberingContext.currentContext().getChapter();
		if (!chapter.isMainChapter() && !chapter.isAppendix()) {
			NumberingContext.currentContext().resetLowerCounters(styleType);
		} else {
			elementContent = themeCss(getTheme(), styleType) + elementContent;
		}

		xml.openTag("div", "class", "r_heading_inner");
		xml.appendText(elementContent);
		xml.openTag("/div");
		// The breadcrumb entry is set only after the heading markup is written. It links to the
		// element's context id and uses the heading text with tags removed.
		if (breadcrumb != null) {
			Theme theme = getTheme();
			StyleType headingStyle = element.getStyleType();
			String headingText = TextMode.REMOVE_TAG.get(element.getContent());
			// numbered chapters show the section number in front of the breadcrumb text
			if (chapter.isMainChapter() || chapter.isAppendix()) {
				String number = new SectionNumber(theme.getStyleByType(headingStyle)).formatNumber(false);
				if (StringUtils.isNotBlank(number)) {
					headingText = number + " " + headingText;
				}
			}
			breadcrumb.setHeading(headingStyle, "<a class=\"breadcrumb\" href=\"#" + element.getContextId() + "\">"
					+ headingText + "</a>");

		}
	}

	@Override
	public List<ContentComponent> createPdfComponents(Chapter chapter, Theme theme, StyleCache styleCache) {
		List<ContentComponent> components = new ArrayList<>();
		ChapterElement element = getElement();
		String elementType = element.getType();
		String elementContent = element.getContent();
		StyleType styleType = StyleType.valueOf(elementType.toUpperCase());
		if (!chapter.isMainChapter() && !chapter.isAppendix()) {
			NumberingContext.currentContext().resetLowerCounters(styleType);
		} else {
			elementContent = themeCss(theme, styleType) + elementContent;
		}
		// A single outline entry carries the id, the optional included setting and the content.
		// Its outline type is found from the same upper-cased type name.
		components.add(new OutlineEntry(element.getId(), element.getConfigString("included", null), elementContent,
				OutlineType.valueOf(elementType.toUpperCase())));
		return components;
	}

	@Override
	public void writeWordContent(WordWriter wordWriter) {
		super.writeWordContent(wordWriter);
		// step numbering restarts after every heading
		NumberingContext.currentContext().setCounter(StyleType.STEP1, 0);
	}

}
