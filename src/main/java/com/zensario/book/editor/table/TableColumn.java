package com.zensario.book.editor.table;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of table column
 */
final class TableColumn {

    /** the cells belong to this column. */
    private final List<TableCell> cells = new ArrayList<>();

    /**
     * Adds the cell.
     *
     * @param tc the cell.
     */
    final void addCell(TableCell tc) {
        cells.add(tc);

    }

    final List<TableCell> getCells() {
        return cells;
    }

    /**
     * Also true for a column with no cells. TableGrid.compact drops columns where this holds.
     */
    final boolean isAllSpanned() {
        for (TableCell cell : cells) {
            if (!(cell instanceof SpannedCell))
                return false;
        }
        return true;
    }
}
