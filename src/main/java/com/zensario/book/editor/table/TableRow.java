/*
 * Holds one table row as a fixed-width list of slots, where null marks a slot not yet taken.
 * TableGrid fills slots through setCell, using isFull and indexOfFirstEmpty to find where a cell
 * goes. It later uses isAllSpanned, removeFromSection and removeCell to compact the grid.
 */
package com.zensario.book.editor.table;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of table row
 */
final class TableRow {

    private final List<TableCell> cells = new ArrayList<>();

    private final TableSection section;

    /**
     * Constructor
     *
     * @param columnCount the column count.
     * @param section     the section.
     */
    TableRow(int columnCount, TableSection section) {
        // Prefilling with null gives the list its full width, so setCell can write any column
        // index below columnCount.
        for (int i = 0; i < columnCount; i++)
            cells.add(null);
        this.section = section;
    }

    final void setCell(int columnIndex, TableCell tc) {
        cells.set(columnIndex, tc);
    }

    final List<TableCell> getCells() {
        return cells;
    }

    /**
     * For slots [A, null, B] this returns 1; a full row returns -1.
     */
    final int indexOfFirstEmpty() {
        int l = cells.size();
        for (int j = 0; j < l; j++) {
            if (cells.get(j) == null)
                return j;
        }
        return -1;
    }

    final boolean isFull() {
        for (TableCell cell : cells) {
            if (cell == null)
                return false;
        }
        return true;
    }

    /**
     * A null slot makes this false, and a row with no slots counts as all spanned.
     */
    final boolean isAllSpanned() {
        for (TableCell cell : cells) {
            if (!(cell instanceof SpannedCell))
                return false;
        }
        return true;
    }

    /**
     * Remove this row from its table section.
     */
    final void removeFromSection() {
        if (section != null) {
            section.removeRow(this);
        }
    }

    /**
     * An index past the end is ignored; removal shifts later slots one place left.
     */
    public final void removeCell(int columnIndex) {
        if (cells.size() > columnIndex)
            cells.remove(columnIndex);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        for (TableCell cell : cells) {
            if (cell == null)
                builder.append(String.format("%20s ", "null"));
            else
                builder.append(String.format("%20s ", cell));
        }
        builder.append("\n");
        return builder.toString();
    }

}
