/*
 * Joins the non-blank lines with newlines and strips a leading ": " definition marker: "Term"
 * followed by ": Meaning" becomes "Term\nMeaning".
 */
package com.zensario.markdown.domain;

import com.zensario.theme.StyleType;

import java.util.List;

final class DefinitionList extends MarkdownBlock {

    DefinitionList(List<String> lines) {
        super(StyleType.DEFINITION_LIST);

        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line.startsWith(": ") ? line.substring(2) : line);
        }

        this.setText(sb.toString());
    }

}
