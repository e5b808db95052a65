package com.zensario.book.editor.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of table section
 */
final class TableSection {

    /**
     * The THEAD/TBODY/TFOOT tag name. The converter writes it back as the opening and closing tag.
     */
    private final String name;

    private final List<TableRow> rows = new ArrayList<>();

    /**
     * Constructor
     *
     * @param name the tag name.
     */
    TableSection(String name) {
        this.name = name;
    }

    final String getName() {
        return name;
    }

    final void addRow(TableRow row) {
        rows.add(row);
    }

    final List<TableRow> getRows() {
        return rows;
    }

    /**
     * Remove the given row out of this section.
     *
     * @param row the row to be removed.
     */
    final void removeRow(TableRow row) {
        // Removes only the first matching entry in the list.
        rows.remove(row);
    }
}
