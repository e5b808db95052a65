package com.zensario.pdf.component.table;

import com.zensario.color.ColorScheme;
import com.zensario.pdf.PageArea;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.style.TableStyleSet;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;

import java.util.List;

/**
 Helper class that assists in drawing PDF table borders.
 */
final class TableBorders {
  private final Table table;
  private final TableStyleSet styles;
  private final PageArea canvas;

  /**
   Constructor.
   
   @param layout current {@link DocumentFlow}
   @param table table layout
   */
  TableBorders(DocumentFlow layout, Table table) {
    this.table = table;
    this.canvas = layout.getPageContext();

    this.styles = layout.findStyle(table.getName());

  } // end ctor(DocumentFlow, Table)

  /**
   Draws table-specific borders.
   */
  final void drawBorders() {
    // table
    drawBorder(this.table, this.styles.getBase(), false);

    // rows
    for (TableRow row : this.table.getRows()) {
      // The row style is chosen by whether the row has any header cell; containsSpanCell tests
      // isHeader.
      drawBorder(row, row.containsSpanCell() ? this.styles.getHeaderRow() : this.styles.getRow(), false);
    }

    // columns
    for (TableColumn column : this.table.getColumns()) {
      drawBorder(column, this.styles.getColumn(), false);
    }

    // header section
    RowGroup rowGroup;
    if ((rowGroup = this.table.getHeaderSection()) != null) {
      drawBorder(rowGroup, this.styles.getHeader(), false);
    }

    // footer section
    if ((rowGroup = this.table.getFooterSection()) != null) {
      // The footer section is drawn with the header style as well.
      drawBorder(rowGroup, this.styles.getHeader(), false);
    }

    // draw cell borders
    for (TableRow row : this.table.getRows()) {
      // Cells are placed at the row's end page and end Y, so every cell in the row shares that
      // position before its border is painted.
      Page lastPage = row.getLastPage();
      float currentYPos = row.getEndOffset();
      List<TableCell> cells;
      for (int i = 0, size = (cells = row.getCells()).size(); i < size; ++i) {
        TableCell cell;
        // Row-span placeholders get no border of their own; the merged cell they stand for is
        // drawn from its own row.
        if ((cell = cells.get(i)) instanceof RowSpanCell) {
          continue;
        }
        cell.setLastPage(lastPage);
        cell.setEndOffset(currentYPos);

        Border border = cell.isHeader() ? this.styles.getHeaderCell() : this.styles.getCell();
        BorderSide borderRight = null;
        // With hidden borders, the last cell's right side is cleared for this one paint. The
        // style's shared Border object is modified in place, so it must be restored below.
        if (this.styles.isHidden() && i == size - 1) {
          borderRight = border.getRight();
          border.setRight(null); // don't draw the border
        }

        Border tempBorder = null;
        ColorScheme color;
        // A background color recolors a copy of the border, so the shared style border keeps its
        // own colors for the next cell.
        if ((color = cell.getBackgroundColor()) != null) { // cell background color overrides border colors
          (tempBorder = border.copy()).setColors(color.toAwtColor(500));
        }
        drawBorder(cell, (tempBorder != null) ? tempBorder : border, true);

        // Restores the right side so the next row's last cell starts from the original style
        // border.
        if (borderRight != null) { // reset hidden border
          border.setRight(borderRight);
        }
      }
    }
  } // end drawBorders()

  /**
   Draws a table border.
   
   @param box {@link BoxModel} container descriptor
   @param border border specs
   @param full flag passed on to {@link BorderPainter#paint(boolean)}; {@code true} for table cells
   */
  private void drawBorder(BoxModel box, Border border, boolean full) {
    // This is an identity check against the shared EMPTY instance; an equal but separate empty
    // border would still be painted.
    if (border == Border.EMPTY) {
      return;
    }

    BorderPainter borderer = new BorderPainter(this.canvas, box, border);
    borderer.paint(full);

  } // end drawBorder(BoxModel, Border, boolean)
}
