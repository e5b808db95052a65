package com.zensario.pdf.style;

import com.zensario.theme.Border;
import com.zensario.theme.PropertyType;

/**
 * The borders of one table style: the table itself, its rows, columns, header section and cells.
 * The part styles are named after the table style, e.g. "table_row", "table_header_cell".
 */
public final class TableStyleSet {

    private final Border base;
    private final Border row;
    private final Border column;
    private final Border header;
    private final Border headerRow;
    private final Border headerCell;
    private final Border cell;
    private final boolean hidden;

    /**
     * Every part style is fetched through the cache, so each is made once. The names are the
     * prefix plus _row, _column, _header, _header_row, _header_cell and _cell.
     */
    TableStyleSet(StyleCache cache, String prefix) {
        ComputedStyle table = cache.getStyle(prefix);
        this.base = table.getBorders();
        this.row = cache.getStyle(prefix + "_row").getBorders();
        this.column = cache.getStyle(prefix + "_column").getBorders();
        this.header = cache.getStyle(prefix + "_header").getBorders();
        this.headerRow = cache.getStyle(prefix + "_header_row").getBorders();
        this.headerCell = cache.getStyle(prefix + "_header_cell").getBorders();
        this.cell = cache.getStyle(prefix + "_cell").getBorders();
        // Only "hidden", "none" or "false", in any case, hide the border; null or any other value
        // shows it.
        String lastCell = table.getStyle().getStringValue(PropertyType.RIGHT_BORDER_OF_LAST_CELL);
        this.hidden = "hidden".equalsIgnoreCase(lastCell) || "none".equalsIgnoreCase(lastCell) || "false".equalsIgnoreCase(lastCell);
    }

    public Border getBase() {
        return base;
    }

    public Border getRow() {
        return row;
    }

    public Border getColumn() {
        return column;
    }

    public Border getHeader() {
        return header;
    }

    public Border getHeaderRow() {
        return headerRow;
    }

    public Border getHeaderCell() {
        return headerCell;
    }

    public Border getCell() {
        return cell;
    }

    /** Whether the right border of a row's last cell is left out. */
    public boolean isHidden() {
        return hidden;
    }
}
