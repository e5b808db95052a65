/*
 * Base for converted Word blocks. It holds the block name, content string, first bookmark name,
 * extra attributes and an indent flag, and toChapterElement copies them into a ChapterElement.
 * Subclasses fill content through setStyle, attributes through putAttribute and indent through
 * applyIndent. mapStyle then turns the name into a type, and unsupported types become "normal".
 */
package com.zensario.book.imports.word;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.XmlEscaper;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

abstract class WordBlock {
	private final String name;
	private String style;
	private String bookmark;
	/**
	 * Copied unchanged as element attributes; a repeated key keeps the last value put.
	 */
	private final Map<String, Object> attributes = new HashMap<>();
	private boolean indent;

	WordBlock(String name, Element paragraph) {
		this(name, null, paragraph);
	}

	private WordBlock(String name, String style, Element paragraph) {
		this.name = name;
		this.style = null;

		if (paragraph != null) {
			NodeList bookmarks = paragraph.getElementsByTagName("w:bookmarkStart");
			// Only the first w:bookmarkStart name inside the element is kept; it becomes both the
			// element id and its R_BOOKMARK attribute.
			this.bookmark = AppUtils.pageHelper.firstAttribute(bookmarks, "w:name");
		}
	}

	final String getName() {
		return name;
	}

	final boolean hasStyle() {
		return StringUtils.isNotBlank(style);
	}

	final String getStyle() {
		return style;
	}

	final void setStyle(String style) {
		setStyle(style, false);
	}

	final void setStyle(String style, boolean escape) {
		// Blank content skips escaping and is stored as given.
		if (escape && StringUtils.isNotBlank(style)) {
			new XmlEscaper();
			StringBuilder escaped = XmlEscaper.escapeXml(style);
			if (escaped != null) {
				style = escaped.toString();
			}
		}
		this.style = style;
	}

	final void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	ChapterElement toChapterElement() {
		ChapterElement ce = new ChapterElement();
		if (StringUtils.isNotBlank(bookmark)) {
			ce.setId(bookmark);
			ce.setAttribute("R_BOOKMARK", bookmark);
		}
		String type = mapStyle(name);
		if (!StyleType.isSupportedParagraph(type)) {
			type = "normal";
		}
		ce.setType(type);
		ce.setContent(style);
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			ce.setAttribute(entry.getKey(), entry.getValue());
		}
		if (indent) {
			ce.setConfig("indent", true);
		}
		return ce;
	}

	protected String mapStyle(String style) {
		return style;
	}

	final void applyIndent(DocxImporter importer, Element paragraph) {
		// The style id defaults to "normal" when absent; indent is only ever set to true here,
		// never cleared.
		String pStyle = AppUtils.pageHelper.firstAttributeOrDefault(paragraph.getElementsByTagName("w:pStyle"), "w:val", "normal");
		if (pStyle == null) {
			return;
		}
		if (importer.getStyles().isIndented(pStyle)) {
			indent = true;
		}
	}

}
