package com.zensario.book.editor.table;

import com.zensario.book.domain.ExportType;

/**
 * A placeholder cell occupying the space spanned by an origin cell.
 */
public final class SpannedCell extends TableCell {

    /**
     * Text and spans are read through the origin; only the position belongs to this placeholder.
     */
    private final TableCell origin;

    private int ownRowIndex;

    private int ownColumnIndex;

    /**
     * Constructor
     *
     * @param origin the origin table cell of this pseudo table cell.
     */
    SpannedCell(TableCell origin, ExportType exportType) {
        // Passing no node leaves content null and header false on the placeholder itself.
        super(null, exportType);
        this.origin = origin;
    }

    final TableCell getOrigin() {
        return origin;
    }

    @Override
    final String plainText() {
        return new StringBuilder("[Pseudo]").append(origin.plainText()).toString();
    }

    @Override
    final int getRowspan() {
        // This is the span left from this row down. An origin at row 2 with rowspan 3 gives 3 - (3
        // - 2) = 2 for a placeholder at row 3.
        return origin.getRowspan() - (ownRowIndex - origin.getRowIndex());
    }

    @Override
    final void shrinkRowspan(int step) {
        // the pseudo cell itself is not shrunk, its origin is
        origin.shrinkRowspan(step);
    }

    @Override
    final int getColspan() {
        // Same rule across columns: an origin at column 1 with colspan 4 gives 2 for a placeholder
        // at column 3.
        return origin.getColspan() - (ownColumnIndex - origin.getColumnIndex());
    }

    @Override
    final void shrinkColspan(int step) {
        // the pseudo cell itself is not shrunk, its origin is
        origin.shrinkColspan(step);
    }

    @Override
    final int getRowIndex() {
        return ownRowIndex;
    }

    @Override
    final void setRowIndex(int rowIndex) {
        this.ownRowIndex = rowIndex;
    }

    @Override
    final int getColumnIndex() {
        return ownColumnIndex;
    }

    @Override
    final void setColumnIndex(int columnIndex) {
        this.ownColumnIndex = columnIndex;
    }

    /**
     * True only when the placeholder is to the right of its origin rather than straight below it.
     */
    final boolean hasColumnOffset() {
        return ownColumnIndex != origin.getColumnIndex();
    }

    @Override
    public final String toString() {
        return String.format("%1$s[r: %2$d, c: %3$d]", new StringBuilder("[P]").append(origin.plainText()).toString(), getRowspan(), getColspan());
    }
}
