package com.zensario.pdf.element;

/**
 * Base item for a line; length and stretch default to no text and no change.
 */
public abstract class Element2 {

  private float width;

  protected Element2(final float width) {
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
