package com.zensario.pdf.component.table;

import com.zensario.pdf.syntax.document.Page;

/**
 A {@link TableCell} that spans two or more horizontal rows
 */
public final class RowSpanCell extends TableCell {
  private final TableCell mergedCell;
  private final boolean collapsed;

  /**
   Constructor.

   @param mergedCell the {@link TableCell} that is part of this row span
   @param first flag passed on to the {@link TableCell} constructor
   @param collapsed true = zero cell width, false = copy is same width as contained TableCell
   */
  public RowSpanCell(TableCell mergedCell, boolean first, boolean collapsed) {
    // The placeholder carries empty text; its height and content come from the merged cell.
    super("", first); // value = ""

    this.mergedCell = mergedCell;
    // This links the real cell back to this placeholder, so the two refer to each other.
    this.mergedCell.setSpanOwner(this);

    this.collapsed = collapsed;

  } // end ctor(TableCell, boolean, boolean)

  /**
   Obtain a reference to the "real" {@link TableCell}.

   @return the merged Cell
   */
  public final TableCell getMergedCell() {
    return this.mergedCell;
  } // end getMergedCell()

  /**
   Content height of the merged cell less the heights of the rows above this one; only the last spanned row gets a
   height, all others get 0.
   */
  @Override
  public final float getContentHeight() {
    TableRow row;
    TableRow owner;
    // This is true only on the last row the span covers (row offset equals getColspan() - 1).
    // Example: with a value of 3 and the owner at row 2, only row 4 matches.
    if ((row = this.getRow()).getIndex() - (owner = this.mergedCell.getRow()).getIndex() ==
        this.mergedCell.getColspan() - 1) {
      float height = this.mergedCell.getContentHeight();
      // This walks from the owner row down to this row, subtracting each earlier row's height.
      // Example: content 50 with rows of 20 and 15 above leaves 15. The result is clamped at 0
      // when the rows above are already taller.
      for (; row != owner; owner = owner.getNextRow()) {
        height -= owner.getHeight();
      }
      return Math.max(0, height);
    }
    else {
      return 0; // empty table cell
    }
  } // end getContentHeight()

  /**
   Adjust to fetch content from the merged cell on the last spanned row.
   */
  @Override
  public final Page getContentStream() {
    TableRow row;
    TableRow owner;
    // Only the last spanned row takes the merged cell's content stream; the rows above use their
    // own empty stream.
    if ((row = this.getRow()).getIndex() - (owner = this.mergedCell.getRow()).getIndex() ==
        this.mergedCell.getColspan() - 1) {
      return this.mergedCell.getContentStream();
    }
    else {
      return super.getContentStream();
    }
  } // end getContentStream()

  /**
   {@inheritDoc}
   @see com.zensario.pdf.component.table.TableCell#getVerticalOffset()
   */
  @Override
  public final float getVerticalOffset() {
    TableRow row;
    TableRow owner;
    if ((row = this.getRow()).getIndex() - (owner = this.mergedCell.getRow()).getIndex() ==
        this.mergedCell.getColspan() - 1) {
      return this.mergedCell.getVerticalOffset();
    }
    else {
      return super.getVerticalOffset();
    }
  } // end getVerticalOffset()

  @Override
  public final float getWidth() {
    // A collapsed span adds no width to the row; otherwise it counts the merged cell's full width
    // again.
    return this.collapsed ? 0 : this.mergedCell.getWidth();
  }
}
