/*
 * Base for items placed on a line: a mutable width, zero character length by default, and a
 * stretch that does nothing unless overridden.
 */
package com.zensario.pdf.element;

public abstract class LineItem {

  private float width;

  protected LineItem(final float width) {
    this.width = width;
  }

  int getLength() {
    return 0;
  }

  public float getWidth() {
    return width;
  }

  void setWidth(final float width) {
    this.width = width;
  }

  public void stretch(final float amount) {
    // DO NOTHING
  }
}
