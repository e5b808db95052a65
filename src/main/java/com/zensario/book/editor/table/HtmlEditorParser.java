/*
 * Turns table HTML into a PDF table component by building a TableGrid model and walking it twice.
 * The row pass makes one PDF component per grid slot and keeps it in cellComponents. The column
 * pass then rebuilds each grid column from that same map, so rows and columns share the component
 * objects.
 */
package com.zensario.book.editor.table;

import com.zensario.base.tool.code.Language;
import com.zensario.pdf.component.table.RowSpanCell;
import com.zensario.pdf.component.table.Table;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class HtmlEditorParser {

    private final Language language;

    private Map<TableCell, com.zensario.pdf.component.table.TableCell> cellComponents;

    /** Constructor */
    public HtmlEditorParser() {
        // With a null language, code cells are not highlighted; in this PDF export their lines are
        // wrapped in code tags instead.
        this(null);
    }

    /**
     * Constructor
     *
     * @param language the language for code highlighting.
     */
    public HtmlEditorParser(Language language) {
        this.language = language;
    }

    /**
     * Generate a PDF table container from the given table HTML.
     *
     * @param html the HTML data of table.
     * @return a PDF table container, or {@code null} for blank input.
     */
    public final Table toPdfTable(String html) {
        if (StringUtils.isBlank(html)) {
            return null;
        }

        // setup table model
        html = html.replace("\t", "    ");
        // Tabs become four spaces before parsing, so cell text carries spaces only.
        TableGrid model = new TableGrid(html);

        // The table type is the first user style name in the table's class attribute, or "table"
        // when there is none.
        Table table = new Table(model.getTableType());
        // A fresh map per call, so components from an earlier table are never picked up.
        cellComponents = new HashMap<>();

        // parse caption
        if (model.getCaption() != null) {
            table.setStyleName(model.getCaption().getText());
        }

        // parse thead/tbody/tfoot
        int index = 0;
        for (TableSection rowGroup : model.getSections()) {
            for (TableRow row : rowGroup.getRows()) {
                // The index runs across all sections: with two thead rows, the first tbody row
                // gets index 2.
                com.zensario.pdf.component.table.TableRow r = new com.zensario.pdf.component.table.TableRow(table, index++);
                for (TableCell cell : row.getCells()) {
                    com.zensario.pdf.component.table.TableCell c = cellComponents.get(cell);
                    if (c == null) {
                        if (cell == null) {
                            // An empty slot becomes a blank one-by-one cell, marked as header in
                            // every section except tbody.
                            c = new com.zensario.pdf.component.table.TableCell("", !"tbody".equals(rowGroup.getName()));
                            c.setColspan(1);
                            c.setRowspan(1);
                        } else if (cell instanceof SpannedCell) {
                            SpannedCell spannedTableCell = (SpannedCell) cell;
                            // A spanned slot wraps its origin's component, read from the map,
                            // which fills as cells are met in row order; hasColumnOffset is true
                            // when the slot lies right of the origin's column.
                            c = new RowSpanCell(cellComponents.get(spannedTableCell.getOrigin()), cell.isHeader(), spannedTableCell.hasColumnOffset());
                        } else {
                            // Code cells are highlighted for this parser's language; other cells
                            // give their converted HTML as is.
                            c = new com.zensario.pdf.component.table.TableCell(cell.highlightedText(this.language), cell.isHeader());
                            // presentation CSS class
                            c.parseAlignment(cell.getCssClass());
                            // background color
                            c.setBackgroundColor(cell.getBackgroundColor());
                            // assembly
                            c.setColspan(cell.getRowspan());
                            c.setRowspan(cell.getColspan());

                        }
                        // Each empty slot keeps its own component: none is stored under the null key.
                        if (cell != null) {
                            cellComponents.put(cell, c);
                        }
                    }
                    r.addCell(c);
                    c.setRow(r);
                }
                table.addRow(r, rowGroup.getName());
            }
        }

        // assembly
        for (TableColumn column : model.getColumns()) {
            com.zensario.pdf.component.table.TableColumn pdfTableColumn = new com.zensario.pdf.component.table.TableColumn(table);
            for (TableCell cell : column.getCells()) {
                // Columns hold the same cell objects as the rows, so this looks up the components
                // made in the row pass instead of building new ones.
                pdfTableColumn.addCell(cellComponents.get(cell));
            }
            table.addColumn(pdfTableColumn);
        }
        return table;
    }

}
