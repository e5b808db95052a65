/*
 * Derives a row's or column's box from its cells: start position and first page come from the
 * first cell, so at least one cell must be added before those getters run, and the end comes from
 * the pages and offsets each cell recorded after layout.
 */
package com.zensario.pdf.component.table;

import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.syntax.document.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base for table columns and rows holding cells.
 *
 */
abstract class TableCellCollection extends BoxModel {
    private final List<TableCell> cells = new ArrayList<>();

    public void addCell (TableCell cell) {
        cells.add(cell);
    }

    public List<TableCell> getCells () {
        return (cells);
    }

    @Override
    public float getX() {
        return (cells.get(0).getX());
    }

    @Override
    public Page getFirstPage() {
        return (cells.get(0).getFirstPage());
    }

    @Override
    public float getY() {
        return (cells.get(0).getY());
    }

    /**
     * Cells with a colspan are skipped; of the rest, the one on the highest page number wins, and
     * null results when no such cell exists.
     */
    @Override
    public Page getLastPage() {
        Page last = null;
        for (final TableCell cell : cells) {
            if (cell.hasColspan()) {
                continue;
            }
            else if (last == null) {
                last = cell.getContentStream();
            }
            else if (last.getPageNumber() < cell.getContentStream().getPageNumber()) {
                last = cell.getContentStream();
            }
        }
        return (last);

    }

    @Override
    public float getEndOffset() {
        int max = 0;
        // Starts at the int maximum so the first offset replaces it; a later page resets the
        // result, while cells on the same page keep the lowest offset, the point furthest down.
        float endpoint = 0x7FFFFFFF;
        for (final TableCell cell : cells) {
            if (cell.hasColspan()) {
                continue;
            }
            if (cell.getContentStream() == null) {
                endpoint = Math.min(endpoint, cell.getVerticalOffset());
                continue;
            }
            int number;
            if ((number = cell.getContentStream().getPageNumber()) > max) {
                // a later page: take its offset
                max = (number);
                endpoint = (cell.getVerticalOffset());
            }
            else if (number == max) {
                endpoint = Math.min(endpoint, cell.getVerticalOffset());
            }
        }
        return endpoint;

    }

}
