/*
 * Parses a chapter element's HTML table and copies hand-entered cell text into column metadata.
 * The header row marks which cell holds the column name and which cells carry extra values.
 * applyColumnValues matches body rows to TableInfo columns by that name and writes the extra
 * values into them, and hasSpanAttributes reports whether the parsed table uses merged cells. The
 * parsed table node is set once in the constructor and shared by both methods.
 */
package com.zensario.api.domain;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TableElementWriter {

    private Node table;

    /**
     * Only TABLE-style elements are parsed; for any other style table stays null and
     * applyColumnValues returns without change.
     */
    TableElementWriter(ChapterElement element) {
        if (element.getStyleType() == StyleType.TABLE) {
            this.table = new HtmlParser(element.getContent()).parse().firstChild();
        }
    }

    /**
     * Example: a header row with data-key values COLUMN_NAME and #note, plus a body row reading id
     * | main key, gives the TableInfo column named id the entry #note = main key. A missing thead,
     * tr, tbody, COLUMN_NAME header or # header ends the method with the TableInfo untouched.
     */
    final void applyColumnValues(final TableInfo tableInfo) {
        if (table == null) {
            return;
        }

        final Node thead = table.selectFirst("thead");

        if (thead == null) {
            return;
        }

        final Node tr = thead.selectFirst("tr");

        if (tr == null) {
            return;
        }

        int columnIndex = -1;
        final Map<Integer, String> columns = new HashMap<>();
        final List<Node> children = tr.getChildren();

        for (int i = 0; i < children.size(); i++) {
            final String key = children.get(i).getAttribute("data-key");

            if (key != null) {
                // If several header cells say COLUMN_NAME, the last one wins; keys without a
                // leading # are ignored.
                if (key.equals("COLUMN_NAME")) {
                    columnIndex = i;
                } else if (key.startsWith("#")) {
                    columns.put(i, key);
                }
            }
        }

        if (columnIndex == -1) {
            return;
        }

        if (columns.isEmpty()) {
            return;
        }

        final Node tbody = table.selectFirst("tbody");

        if (tbody == null) {
            return;
        }

        final Map<String, Map<String, String>> rowValues = new HashMap<>();

        for (Node row : tbody.getChildren()) {
            final List<Node> cells = row.getChildren();

            // Rows too short to reach the name cell are skipped, and value cells past a row's end
            // are left out.
            if (columnIndex < cells.size()) {
                final String key = cells.get(columnIndex).toMarkdown();

                final Map<String, String> values = new HashMap<>();
                final int size = cells.size();

                columns.forEach((index, loadKey) -> {
                    if (index < size) {
                        values.put(loadKey, cells.get(index).toMarkdown());
                    }
                });

                if (!values.isEmpty()) {
                    // Two rows with the same name text leave only the later row's values.
                    rowValues.put(key, values);
                }
            }
        }

        tableInfo.getColumns().forEach(column -> {
            String columnName = column.getString("COLUMN_NAME");

            // Matching is exact between the COLUMN_NAME metadata value and the cell's markdown
            // text, so any difference in case or markup gives no match.
            if (rowValues.containsKey(columnName)) {
                rowValues.get(columnName).forEach(column::put);
            }
        });
    }

    /**
     * Returns true at the first matched element with colspan or rowspan, checking no further.
     */
    final boolean hasSpanAttributes() {
        for (Node cell : table.getElementsByTag("tr, td")) {
            if (cell.getAttribute("colspan") != null || cell.getAttribute("rowspan") != null) {
                return true;
            }
        }

        return false;
    }

}
