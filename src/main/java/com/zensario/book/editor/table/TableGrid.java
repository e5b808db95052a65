package com.zensario.book.editor.table;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.CiteBreakProtector;
import com.zensario.book.domain.ExportType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.util.UnitConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The grid model of a table parsed from its HTML.
 */
final class TableGrid {

    /** the export type. */
    private final ExportType exportType;

    /** the css class of this table. */
    private final String cssClass;

    /** the caption. */
    private Caption caption;

    /** the columns. */
    private final List<TableColumn> columns = new ArrayList<>();

    /** the rows. */
    private final List<TableRow> rows = new ArrayList<>();

    /** the table sections. */
    private final List<TableSection> sections = new ArrayList<>();

    /** the column count. */
    private int columnCount;

    /** the row index cursor during parsing. */
    private final AtomicInteger rowCursor = new AtomicInteger(0);

    /**
     * Constructor
     *
     * @param html the HTML data of table.
     */
    TableGrid(String html) {
        // Defaults to PDF export, so code cells are wrapped line by line instead of stripped.
        this(html, ExportType.PDF);
    }

    /**
     * Constructor
     *
     * @param html       the HTML data of table.
     * @param exportType the export type.
     */
    TableGrid(String html, ExportType exportType) {
        this.exportType = exportType;

        // parse the cells in the table
        Node table = new HtmlParser(html).parse().firstChild();
        cssClass = table.getAttribute("class");

        // parse the caption
        Node captionElement;
        if ((captionElement = table.selectFirst("caption")) != null) {
            String encodedCaption = CiteBreakProtector.transformKeepingBreaks(captionElement.toString(), s -> BookUtils.convertToHtml(s, false));
            this.caption = new Caption(encodedCaption);
        }

        // find the max cell count in a row
        for (String secName : new String[] { "thead", "tbody", "tfoot" }) {
            Node sectionElement;
            if ((sectionElement = table.selectFirst(secName)) != null) {
                int columnCount = 0;
                for (Node row : sectionElement.getChildren()) {
                    int cellCount = 0;
                    for (Node cell : row.getChildren()) {
                        if (isCellElement(cell)) {
                            cellCount += TableCell.clampSpan(UnitConverter.parseIntOrDefault(cell.getAttribute("colspan"), 1), TableCell.MAX_COLSPAN);
                        }
                    }
                    columnCount = Math.max(columnCount, cellCount);
                }
                this.columnCount = Math.max(this.columnCount, columnCount);
            }
        }

        // column
        for (int i = 0; i < columnCount; i++) {
            columns.add(new TableColumn());
        }

        // Sections are always parsed in thead, tbody, tfoot order, whatever the source order.
        // rowCursor carries on across them, so rows is one continuous list.
        parseSection(table.selectFirst("thead"));

        parseSection(table.selectFirst("tbody"));

        parseSection(table.selectFirst("tfoot"));

        // Indices must be set before any SpannedCell span is read, since those spans are derived
        // from positions.
        assignIndices();
    }

    private static boolean isCellElement(Node element) {
        if (element == null) {
            return false;
        }
        String tagName = element.getTagName();
        return "td".equals(tagName) || "th".equals(tagName);
    }

    /**
     * @return the first user style name in the css class of this table, "table" otherwise.
     */
    public final String getTableType() {
        if (cssClass != null) {
            for (String e : cssClass.split(" ")) {
                if (UserStyleTypes.isUserStyleName(e))
                    return e;
            }
        }
        return "table";
    }

    /**
     * @return the table type followed by the column count class.
     */
    public final String getStyleClassName() {
        String format = null;
        if (cssClass != null) {
            for (String e : cssClass.split(" ")) {
                if (UserStyleTypes.isUserStyleName(e)) {
                    format = e;
                    break;
                }
            }
        }
        if (format == null) {
            format = "table";
        }
        // Example: no user style class and three columns gives "table column_count_3".
        return new StringBuilder().append(format).append(" column_count_").append(columns.size()).toString();
    }

    /**
     * Parse the table section.
     *
     * @param tagTablesection the THEAD/TBODY/TFOOT element.
     */
    private void parseSection(Node tagTablesection) {
        if (tagTablesection == null) {
            return;
        }

        TableSection tableSection = new TableSection(tagTablesection.getTagName());
        sections.add(tableSection);

        // Children other than tr are skipped and do not advance the row cursor.
        for (Node row : tagTablesection.getChildren()) {
            if (!"tr".equals(row.getTagName())) {
                continue;
            }

            for (Node cell : row.getChildren()) {
                if (isCellElement(cell)) {
                    TableCell tableCell = new TableCell(cell, exportType);

                    // detect rowspan and colspan
                    int rowSpan = tableCell.getRowspan();
                    int colSpan = tableCell.getColspan();

                    int columnIndex = -1;
                    for (int r = 0; r < rowSpan; r++) {
                        TableRow tableRow;
                        // Rows already filled by rowspans from above are skipped by moving the
                        // shared cursor forward.
                        for (tableRow = getOrCreateRow(rowCursor.get() + r, tableSection); tableRow.isFull(); ) {
                            rowCursor.incrementAndGet();
                            tableRow = getOrCreateRow(rowCursor.get() + r, tableSection);
                        }

                        // the column index is taken from the first spanned row
                        if (columnIndex == -1)
                            columnIndex = tableRow.indexOfFirstEmpty();

                        for (int k = 0; k < colSpan; k++) {
                            // Only the top-left slot holds the real cell; every other covered slot
                            // gets a placeholder pointing at it. A 2x2 span gives one cell and
                            // three placeholders.
                            TableCell o = (r == 0 && k == 0) ? tableCell : new SpannedCell(tableCell, exportType);
                            tableRow.setCell(columnIndex + k, o);
                            columns.get(columnIndex + k).addCell(o);
                        }
                    }
                }
            }

            // Advances once per tr, after all its cells are placed.
            rowCursor.incrementAndGet();
        }
    }

    /**
     * Get the row belonging to the section if exists, create one and return it otherwise.
     *
     * @param rowIndex the row index.
     * @return a row.
     */
    private TableRow getOrCreateRow(int rowIndex, TableSection section) {
        // A row created here belongs to the section being parsed, even when a rowspan reaches past
        // that section's last tr. A row that already exists is returned whatever its section.
        while (rows.size() <= rowIndex) {
            TableRow row = new TableRow(columnCount, section);
            rows.add(row);
            section.addRow(row);
        }
        return rows.get(rowIndex);
    }

    final Caption getCaption() {
        return caption;
    }

    public final List<TableSection> getSections() {
        return sections;
    }

    public final List<TableColumn> getColumns() {
        return columns;
    }

    /**
     * Clear up the empty columns and rows.
     */
    final void compact() {
        // remove spanned rows
        for (Iterator<TableRow> it = rows.iterator(); it.hasNext(); ) {
            TableRow row = it.next();
            if (row.isAllSpanned()) {
                it.remove();
                row.removeFromSection();
            }
        }

        // shrink the row span
        for (TableRow row : rows) {
            // If every slot in the row is null, this stays Integer.MAX_VALUE, and nothing is
            // shrunk.
            int removeCount = Integer.MAX_VALUE;
            // find the smallest rowspan in the row
            for (TableCell cell : row.getCells()) {
                if (cell != null) {
                    removeCount = Math.min(removeCount, cell.getRowspan());
                }
            }
            // shrink every cell's rowspan by (smallest - 1).
            if (removeCount > 1) {
                for (TableCell cell : row.getCells()) {
                    if (cell != null) {
                        cell.shrinkRowspan(removeCount - 1);
                    }
                }
            }
        }

        // remove spanned columns
        int columnIndex = 0;
        for (Iterator<TableColumn> it = columns.iterator(); it.hasNext(); ) {
            TableColumn column = it.next();
            if (column.isAllSpanned()) {
                it.remove();

                for (TableRow row : rows) {
                    row.removeCell(columnIndex);
                }

                // move the cursor backward, as the index does not change.
                columnIndex--;
            }
            columnIndex++;
        }

        // shrink the column span
        for (TableColumn column : columns) {
            int removeCount = Integer.MAX_VALUE;
            // find the smallest colspan in the column
            for (TableCell cell : column.getCells()) {
                // No null check is needed, because addCell only ever receives placed cells. An
                // empty column leaves Integer.MAX_VALUE and is skipped.
                removeCount = Math.min(removeCount, cell.getColspan());
            }
            // shrink every cell's colspan by (smallest - 1).
            if (removeCount > 1) {
                for (TableCell cell : column.getCells()) {
                    cell.shrinkColspan(removeCount - 1);
                }
            }
        }

        assignIndices();
    }

    /**
     * Assign row/column indices to cells.
     */
    private void assignIndices() {
        // Null slots get no index.
        for (int i = 0; i < rows.size(); i++) {
            List<TableCell> row = rows.get(i).getCells();
            for (int j = 0; j < row.size(); j++) {
                TableCell cell = row.get(j);
                if (cell != null) {
                    cell.setRowIndex(i);
                    cell.setColumnIndex(j);
                }
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        for (TableRow row : rows) {
            builder.append(row);
        }
        builder.append("\n");
        return builder.toString();
    }
}
