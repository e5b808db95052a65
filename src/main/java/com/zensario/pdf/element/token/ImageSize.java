/*
 * Token carrying integer image dimensions with empty text; the no-argument form gives 0 by 0.
 */
package com.zensario.pdf.element.token;

public final class ImageSize extends Marker {

  private final int width;
  private final int height;

  public ImageSize() {
    this(0, 0);
  }

  public ImageSize(final int width, final int height) {
    super("");
    this.width = width;
    this.height = height;
  }

  /**
   * Both must be above zero, so 0 by 100 counts as no size.
   */
  public final boolean hasPositiveSize() {
    return width > 0 && height > 0;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }
}
