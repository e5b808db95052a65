/*
 * Column of a table whose width bounds come from column layout and whose end page and offset are
 * those of the whole table.
 */
package com.zensario.pdf.component.table;

import com.zensario.pdf.syntax.document.Page;

import java.util.List;

/**
 * Table column with cells.
 *
 */
public final class TableColumn extends TableCellCollection {
    private final Table table;

    private float naturalWidth, minimumWidth;

    public TableColumn(Table table) {
        this.table = (table);
    }

    /**
     * Finds this column by identity in the table's list; returns null for the last column or one
     * not in the list.
     */
    public final TableColumn getNextColumn() {
        final List<TableColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (this == columns.get(i) && i < columns.size() - 1) {
                return (columns.get(i + 1));
            }
        }
        return null;
    }

    @Override
    public final Page getLastPage() {
        return table.getLastPage();
    }

    @Override
    public final float getEndOffset() {
        return table.getEndOffset();
    }

    @Override
    public final void addCell(TableCell cell) {
        cell.setColumn(this);
        super.addCell(cell);
    }

    public final float getNaturalWidth() {
        return (naturalWidth);
    }

    final void setNaturalWidth(float width) {
        naturalWidth = (width);
    }

    final float getMinimumWidth() {
        return (minimumWidth);
    }

    /**
     * The natural width is raised to at least the minimum, so natural 40 with minimum 55 becomes
     * 55.
     */
    final void setMinimumWidth(float min) {
        minimumWidth = (min);
        naturalWidth = (Math.max(naturalWidth, min));
    }

    /**
     * A null column counts as narrower; equal widths return false.
     */
    final boolean isWiderThan(TableColumn column) {
        if (column == null) {
            return (true);
        } else if (naturalWidth > column.naturalWidth) {
            return (true);
        }
        return (false);
    }
}
