/*
 * Mutable record of where a block was laid out: start x, width, first page and start y, plus the
 * last page and the y where it ends. BlockContainer fills it during layout, and BorderPainter
 * reads it once in its constructor to draw borders spanning those pages.
 */
package com.zensario.pdf.component.block;

import com.zensario.pdf.syntax.document.Page;

public class BoxModel {
  private float x;
  private float width;
  private Page firstPage;
  private float y;
  private Page lastPage;
  private float endOffset;

  public float getX() {
    return x;
  }

  public final void setX(float x) {
    this.x = x;
  }

  public Page getFirstPage() {
    return firstPage;
  }

  public final void setFirstPage(Page firstPage) {
    this.firstPage = firstPage;
  }

  public float getY() {
    return y;
  }

  public final void setY(float y) {
    this.y = y;
  }

  public Page getLastPage() {
    return lastPage;
  }

  public final void setLastPage(Page lastPage) {
    this.lastPage = lastPage;
  }

  public float getEndOffset() {
    return endOffset;
  }

  public final void setEndOffset(float endOffset) {
    this.endOffset = endOffset;
  }

  public float getWidth() {
    return this.width;
  }

  public final void setWidth(float width) {
    this.width = width;
  }
}
