package com.zensario.pdf.component.table;

import com.zensario.base.tool.text.TextMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes the widths of a table's columns according to a {@link TableWidthSpec}.
 * <p>
 * Derived classes supply the measurements (padding, text width and image width).
 * </p>
 */
public abstract class ColumnLayout {

  private final List<TableColumn> columns;
  private final TableWidthSpec widthPolicy;

  private float preferredWidth;
  private float totalWidth;

  /**
   * Constructor.
   *
   * @param table        (owner context)
   * @param widthPolicy width specification of the table
   */
  public ColumnLayout(Table table, TableWidthSpec widthPolicy) {
    // The column list is a private copy, because distributeWidth removes columns from it as they
    // are sized.
    this.columns = new ArrayList<>(table.getColumns());
    this.widthPolicy = widthPolicy;
  }

  /**
   * Layout columns based on the value provided with the {@link TableWidthSpec}.
   *
   * @param totalWidth available width for columns
   */
  public final void layoutColumns(float totalWidth) {
    if (this.columns.isEmpty()) {
      return; // leave since there is nothing else to do
    }

    this.preferredWidth = this.getPreferredWidth();

    if (this.widthPolicy.isFixed()) {
      // Fixed policy gives equal shares. Example: 600 over 4 columns gives 150 each.
      float width = totalWidth / this.columns.size();
      for (TableColumn column : this.columns) {
        column.setWidth(width);
      }
      return;
    }
    else if (this.widthPolicy.isAuto()) {
      for (TableColumn column : this.columns) {
        float maxWidth = column.getNaturalWidth();
        for (TableCell cell : column.getCells()) {
          float cellWidth = 0;
          for (String line : cell.toString().split("\n")) { // get max width of all lines in text
            float lineWidth;
            if (cell.hasRowspan()) {
              lineWidth = 0;
            }
            else {
              // The line's minimum starts from the padding plus the widths of its inline images.
              lineWidth = this.preferredWidth;

              int idx = 0;
              int endIdx;
              while ((idx = line.indexOf("<img src=\"", idx)) != -1) {
                // The offset 10 is the length of the matched prefix, so the path starts right
                // after the opening quote.
                endIdx = line.indexOf("\"", idx + 10);
                if (endIdx == -1) {
                  break;
                }

                float imgWidth = this.getImageWidth(line.substring(idx + 10, endIdx));

                lineWidth += imgWidth;
                // Searching resumes at the closing quote of this image.
                idx = endIdx;
              }

              // update minimum width of this column
              column.setMinimumWidth(Math.max(column.getMinimumWidth(), lineWidth));
            }

            // width of the text without tags, plus images and padding
            String text;
            if ((text = TextMode.REMOVE_TAG.get(line)) != null) {
              // Padding is counted here only for span cells, since lineWidth already holds padding
              // for non-span cells.
              cellWidth = Math.max(cellWidth, this.getTagWidth(text) + lineWidth + (cell.hasRowspan() ? this.preferredWidth : 0));
            }
          }
          // The cell width is split evenly across the span. Example: 300 over 3 gives 100. The
          // next span-1 columns are raised to at least that share.
          if (cell.hasRowspan()) {
            int span = cell.getRowspan();
            // cellWidth is average for columns
            cellWidth /= span;
            for (TableColumn nextColumn = column.getNextColumn(); nextColumn != null && span-- > 1;
                nextColumn = nextColumn.getNextColumn()) { // for remaining columns
              nextColumn.setNaturalWidth(Math.max(nextColumn.getNaturalWidth(), cellWidth));
            }
          }
          maxWidth = Math.max(maxWidth, cellWidth);
        }
        column.setNaturalWidth(maxWidth);
      }

      // The minimum is the larger of padding plus 20 and half an equal share. Example: 600 over 3
      // columns gives a floor of 100.
      float minWidth = Math.max(this.getPreferredWidth() + 20, totalWidth / this.columns.size() / 2);
      for (TableColumn column : this.columns) {
        column.setMinimumWidth(Math.max(column.getMinimumWidth(), minWidth));
      }

      this.distributeWidth(totalWidth);
    }
    else {
      int size = this.columns.size();
      float[] widths = this.widthPolicy.computeColumnWidths(size, totalWidth);
      for (int i = 0; i < size; i++) {
        this.columns.get(i).setWidth(widths[i]);
      }
    }
  } // end layoutColumns(float)

  /**
   * Returns the extra width (padding) added to a column beyond the space
   * used by the text.
   *
   * @return the additional column width space
   */
  protected abstract float getPreferredWidth();

  /**
   * Returns the width of the given text.
   *
   * @param tag text whose width is to be measured.
   * @return width of the text.
   */
  protected abstract float getTagWidth(String tag);

  /**
   * Returns the width of the image indicated by the path {@code imagePath}.
   *
   * @param imagePath image to measure
   * @return width of the image
   */
  protected abstract float getImageWidth(String imagePath);

  /**
   * Fill the available width by adjusting the width of the
   * columns so that it does not exceed the value in the parameter {@code totalWidth}.
   *
   * @param totalWidth The maximum width allowed for the column set.
   */
  private void distributeWidth(float totalWidth) {
    // Each pass sizes the widest columns and drops them from the list, until one column takes
    // whatever is left.
    for (; !this.columns.isEmpty(); ) {
      int size;
      if ((size = this.columns.size()) == 1) {
        this.columns.get(0).setWidth(totalWidth);
        return;
      }

      // When natural widths already fit, the leftover space is spread evenly and sizing ends.
      if (this.hasSpaceLeft(totalWidth)) {
        float newWidth = (totalWidth - this.totalWidth) / size;
        for (TableColumn column : this.columns) {
          column.setWidth(column.getNaturalWidth() + newWidth);
        }
        return;
      }

      List<TableColumn> widestCols = this.findWidestColumns();

      float maxWidth = widestCols.get(0).getNaturalWidth();
      float currentTotalWidth = 0;
      float minWidthSum = 0;
      for (TableColumn column : this.columns) {
        if (!widestCols.contains(column)) {
          minWidthSum += column.getMinimumWidth();
        }
        currentTotalWidth += column.getNaturalWidth();
      }

      // The widest columns get their proportional share of the space. It is capped so the
      // remaining columns can still reach their minimums.
      float newWidth = Math.min(totalWidth * maxWidth / currentTotalWidth, (totalWidth - minWidthSum) / widestCols.size());

      for (TableColumn column : widestCols) {
        column.setWidth(newWidth);
        this.columns.remove(column);
      }
      totalWidth -= widestCols.size() * newWidth;
    }
  } // end distributeWidth(float)

  /**
   * Find the columns with largest width.
   *
   * @return {@link List} of {@link TableColumn}s
   */
  private List<TableColumn> findWidestColumns() {
    TableColumn widestCol = null;
    for (TableColumn col : this.columns) {
      if (col.isWiderThan(widestCol)) {
        widestCol = col;
      }
    }
    if (widestCol == null) {
      return Collections.emptyList();
    }

    List<TableColumn> widestCols = new ArrayList<>();
    for (TableColumn col : this.columns) {
      if (widestCol.getNaturalWidth() == col.getNaturalWidth()) {
        widestCols.add(col);
      }
    }

    return widestCols;
  } // end findWidestColumns()

  /**
   * Calculates the total width taking into account the width each column has to reach
   * and compares it to the given maximum width.
   *
   * @param totalWidth The maximum width allowed for the column set.
   * @return {@code true} if there is space left, {@code false} If it exceeds
   */
  private boolean hasSpaceLeft(float totalWidth) {
    // This also stores the natural-width sum that distributeWidth uses right after.
    this.totalWidth = 0;
    for (TableColumn column : this.columns) {
      this.totalWidth += column.getNaturalWidth();
    }
    if (this.totalWidth < totalWidth) {
      return true;
    }
    return false;
  }

} // end class ColumnLayout
