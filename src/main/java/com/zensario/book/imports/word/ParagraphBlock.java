/*
 * Builds a text block from a paragraph. The text from the reference resolver is adjusted by block
 * name: straight quotes for code, marker prefixes for list items. It is then escaped as XML and
 * stored as content. On output, mapStyle folds list, definition, part-like and caption names into
 * supported types, and toChapterElement adds the chapter type, a title macro or the renumbered
 * flag.
 */
package com.zensario.book.imports.word;

import com.zensario.book.domain.ChapterElement;

import org.w3c.dom.Element;

final class ParagraphBlock extends WordBlock {
	/**
	 * Fixed at construction and only used for ordered lists, where it adds the renumbered config
	 * to the output element.
	 */
	private boolean renumbered;

	ParagraphBlock(DocxImporter importer, Element paragraph, String name, boolean renumbered) {
		super(name, paragraph);
		this.renumbered = renumbered;
		String txt = importer.getReferenceResolver().extractText(paragraph);
		boolean isList = name.startsWith("*") || name.startsWith("#");
		if (name.equals("code")) {
			txt = txt.replace("\u201C", "\"").replace("\u201D", "\"");
			txt = txt.replace("\u2018", "'").replace("\u2019", "'");
		} else if (isList) {
			String lastPattern = name;
			StringBuilder listLines = new StringBuilder();
			// Example: name "**" and text "a\nb" give "** a\n*+ b". The first line carries the
			// full marker and each later line the parent markers.
			for (String line : txt.split("\n")) {
				if (listLines.length() == 0) {
					listLines.append(lastPattern).append(" ");
				} else {
					// continuation lines repeat the parent markers followed by "+"
					listLines.append("\n");
					if (lastPattern.length() > 1) {
						listLines.append(lastPattern, 0, lastPattern.length() - 1);
					}
					listLines.append("+ ");
				}
				listLines.append(line);
			}
			txt = listLines.toString();
		}
		applyIndent(importer, paragraph);
		setStyle(txt, true);
	}

	@Override
	protected final String mapStyle(String style) {
		if (style.startsWith("#")) {
			return "ordered_list";
		}
		if (style.startsWith("*")) {
			return "unordered_list";
		}
		if (style.startsWith("definition_list_term") || style.startsWith("definition_list_description")) {
			return "definition_list";
		}
		if ("part".equals(style) || "appendix".equals(style) || "front_matter".equals(style) || "back_matter".equals(style)) {
			return "heading1";
		} else if ("code_caption".equals(style)) {
			return "code";
		}
		return super.mapStyle(style);
	}

	@Override
	final ChapterElement toChapterElement() {
		ChapterElement element = super.toChapterElement();
		String type = getName();
		if ("part".equals(type) || "appendix".equals(type) || "front_matter".equals(type) || "back_matter".equals(type)) {
			element.setAttribute("_chapter_type", type);
		} else if ("code_caption".equals(type)) {
			// Whitespace around the escaped caption text is trimmed before it is wrapped in the
			// title macro.
			TrimmedText txt = new TrimmedText(getStyle());
			element.setContent("$r_title(" + txt + ")");
		}
		if (element.isOrderedList() && renumbered) {
			element.setConfig("renumbered", "true");
		}
		return element;
	}
}
