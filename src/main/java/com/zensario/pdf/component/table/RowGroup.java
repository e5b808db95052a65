package com.zensario.pdf.component.table;

import com.zensario.pdf.syntax.document.Page;

import java.util.ArrayList;
import java.util.List;

/**
 Models header and footer rows as a single unit.
 */
public final class RowGroup extends TableCellCollection {
  private final List<TableRow> rows;

  /**
   Constructor.
   */
  public RowGroup() {
    super();
    this.rows = new ArrayList<>();

  } // end ctor()

  /**
   @return the rows
   */
  public final List<TableRow> getRows() {
    return this.rows;
  } // end getRows()

  /**
   Adds a row to the header or footer section.
   
   @param row the TableRow
   */
  public final void addRow(TableRow row) {
    this.rows.add(row);
  } // end addRow(TableRow)

  /**
   Delegate to first {@link TableRow}.
   */
  @Override
  public final float getY() {
    // All these delegates assume at least one row; an empty group throws
    // IndexOutOfBoundsException.
    return this.rows.get(0).getCells().get(0).getY();
  } // end getY()

  /**
   Delegates to first {@link TableRow}.
   */
  @Override
  public final float getX() {
    return this.rows.get(0).getX();
  } // end getX()

  /**
   Delegates to first {@link TableRow}.
   */
  @Override
  public final Page getFirstPage() {
    return this.rows.get(0).getFirstPage();
  } // end getFirstPage()

  /**
   Delegates to last {@link TableRow}.
   */
  @Override
  public final float getEndOffset() {
    // The end position comes from the last row, so the group box runs from the first row's top to
    // the last row's bottom.
    return this.rows.get(this.rows.size() - 1).getEndOffset();
  } // end getEndOffset()

  /**
   Delegates to last {@link TableRow}.
   */
  @Override
  public final Page getLastPage() {
    return this.rows.get(this.rows.size() - 1).getLastPage();
  } // end getLastPage()

  /**
   Delegates to first {@link TableRow}.
   */
  @Override
  public final float getWidth() {
    // The width is taken from the first row only.
    return this.rows.get(0).getWidth();
  } // end getWidth()
}
