package com.zensario.pdf.component.table;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;

import java.util.List;

/**
 A single row in a {@link Table}. Rows contain {@link TableCell}s.
 */
public final class TableRow extends TableCellCollection {
  private final int index;
  private final Table table;

  private float height;

  /**
   Constructor.

   @param table parent Table
   @param index zero-based row index in table
   */
  public TableRow(Table table, int index) {
    this.table = table;
    this.index = index;
  } // end ctor(Table, int)

  /**
   @return row number (0-based index)
   */
  public final int getIndex() {
    return this.index;
  } // end getIndex()

  /**
   @return calculated row height, which depends on the height of contained {@link TableCell}s
   @see #measureHeight(DocumentFlow)
   */
  final float getHeight() {
    return this.height;
  } // end getHeight()

  /**
   Calculates the contained {@link TableCell}s' content heights and caches the row height.
   
   @param layout current {@link DocumentFlow}; if {@code null}, only the cached height is returned
   
   @return the height
   */
  final float measureHeight(DocumentFlow layout) {
    // A non-zero height is cached and never recomputed. A row whose cells all measure 0 is
    // measured again on each call.
    if (this.height != 0 || layout == null) {
      return this.height;
    }
    float maxCellHeight = 0;
    float cellHeight;
    ComputedStyle cellStyle;
    for (TableCell cell : super.getCells()) {
      // A span placeholder reports 0, except on its last row, which gets the leftover height.
      if (cell instanceof RowSpanCell) {
        cellHeight = cell.getContentHeight();
      }
      else {
        cellStyle = cell.resolveCellFont(layout, this.table.getName());
        Paragraph paragraph = new Paragraph(cell.toString(), cellStyle, true);
        paragraph.layoutLines(cell.getWidth() - cellStyle.getPaddingLeft() - cellStyle.getPaddingRight());
        // The value read is the paragraph height after layout. A result of 0 falls back to one line
        // height, so an empty cell still takes up a line.
        if ((cellHeight = paragraph.getHeight()) == 0) { // 0 if empty text
          cellHeight = cellStyle.getLineHeight();
        }
        cell.setContentHeight(cellHeight);
      }
      // Cells with hasColspan() do not set the row height, but their measured content height is
      // still stored.
      if (!cell.hasColspan()) {
        maxCellHeight = Math.max(maxCellHeight, cellHeight);
      }
    }
    this.height = maxCellHeight;
    return this.height;
  } // end measureHeight(DocumentFlow)

  /**
   @return the next table row or {@code null} (if current row is last)
   */
  final TableRow getNextRow() {
    List<TableRow> rows = this.table.getRows();
    for (int i = 0; i < rows.size(); ++i) {
      // This is a linear search by identity. It is null for the last row or for a row not in the
      // table.
      if (this == rows.get(i) && i < rows.size() - 1) {
        return rows.get(i + 1);
      }
    }
    return null; // this is the last row
  } // end getNextRow()

  /**
   Determines whether this row contains a header cell.
   
   @return {@code true} if any contained cell is a header cell; {@code false} otherwise
   */
  public final boolean containsSpanCell() {
    for (TableCell cell : super.getCells()) {
      if (cell.isHeader()) {
        return true;
      }
    }
    return false;
  } // end containsSpanCell()

  /**
   @return index of the given cell in this row, or 0 if it is not contained
   */
  public final int indexOfCell(TableCell cell) {
    List<TableCell> cells = super.getCells();
    for (int i = 0; i < cells.size(); i++) {
      if (cell == cells.get(i)) {
        return i;
      }
    }
    // A cell that is not found yields 0, the same as the first cell.
    return 0;
  } // end indexOfCell(TableCell)

  /**
   Calculates the minimum width of this {@link TableRow}, which is simply the sum of all contained
   {@link TableCell} widths.
   
   @return calculated minimum width
   */
  @Override
  public final float getWidth() {
    float minWidth = 0;
    for (TableCell cell : super.getCells()) {
      minWidth += cell.getWidth();
    }
    return minWidth;
  } // end getWidth()

  @Override
  public final String toString() {
    StringBuilder returnText = new StringBuilder();
    for (TableCell cell : super.getCells()) {
      returnText.append(cell).append(" ");
    }
    return returnText.toString();
  } // end toString()
}
