/*
 * Holds one term or description of a definition list as the lines it was parsed from, and writes
 * it as XML: a term's lines are joined with spaces into one dt, while each of a description's
 * lines becomes its own p inside one dd.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

// describes one term or description in a <dl> definition list
final class DefinitionListItem {

	final StyleType type;
	final List<String> lines = new ArrayList<>();

	DefinitionListItem(DefinitionListItem other, String line) {
		// Types alternate, so a term is followed by a description and a description is followed by
		// a term.
		this.type = other.type == StyleType.DEFINITION_LIST_TERM ? StyleType.DEFINITION_LIST_DESCRIPTION : StyleType.DEFINITION_LIST_TERM;
		addLine(line);
	}

	DefinitionListItem(StyleType type, String line) {
		this.type = type;
		addLine(line);
	}

	final boolean isTerm() {
		return type == StyleType.DEFINITION_LIST_TERM;
	}

	final void addLine(String line) {
		// Continuation lines carry a leading "+ " marker, which is dropped before the line is
		// stored.
		if (line.startsWith("+ ")) {
			line = line.substring(2);
		}

		lines.add(line);
	}

	final String text() {
		StringBuilder rt = new StringBuilder();

		for (int i = 0; i < lines.size(); ++i) {
			if (i != 0) rt.append(" ");
			rt.append(lines.get(i));
		}
		
		return rt.toString();
	}

	final void write(XmlWriter writer) {
		if (type == StyleType.DEFINITION_LIST_TERM) {
			writer.openTag("dt");
			writer.appendText(text());
			writer.openTag("/dt");

		} else {
			writer.openTag("dd");
			for (String line : lines) {
				writer.openTag("p").appendText(line).openTag("/p");
			}
			writer.openTag("/dd");
		}
	}
}
