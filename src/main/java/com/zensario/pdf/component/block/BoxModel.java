package com.zensario.pdf.component.block;

import com.zensario.pdf.syntax.document.Page;

/**
 * Plain holder of the geometry of a laid-out block, from the page where it starts to the page
 * where it ends, handed to BorderPainter.
 */
public class BoxModel {
  private float top;
  private float bottom;
  private Page firstCell;
  private float width;
  private Page lastCell;
  private float endOffset;

  public float getTop() {
    return top;
  }

  public final void setTop(float top) {
    this.top = top;
  }

  public Page getFirstCell() {
    return firstCell;
  }

  public final void setFirstCell(Page firstCell) {
    this.firstCell = firstCell;
  }

  public float getWidth() {
    return width;
  }

  public final void setWidth(float width) {
    this.width = width;
  }

  public Page getLastCell() {
    return lastCell;
  }

  public final void setLastCell(Page lastCell) {
    this.lastCell = lastCell;
  }

  public float getEndOffset() {
    return endOffset;
  }

  public final void setEndOffset(float endOffset) {
    this.endOffset = endOffset;
  }

  public float getBottom() {
    return this.bottom;
  }

  public final void setBottom(float bottom) {
    this.bottom = bottom;
  }
}
