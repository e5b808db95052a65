/*
 * Wraps another image element and multiplies its width, image width and image height by a fixed
 * scale. When a parent text line is set and the scaled image is taller than that line's max
 * ascent, the image is shifted down to centre on it.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.syntax.content.GraphicsWriter;

public final class ScaledElement extends ImageElement {

  private final ImageElement inner;
  private final float scale;
  private TextLine parent;

  public ScaledElement(final ImageElement inner, final float scale) {

    this.inner = inner;
    this.scale = scale;
  }

  /**
   * Only records the parent line; the height check happens when drawing.
   */
  @Override
  public final void setHeightLimit(TextLine parent) {
    this.parent = parent;
  }

  @Override
  public final float getWidth() {
    return inner.getWidth() * scale;
  }

  @Override
  public final float getImageWidth() {
    return inner.getImageWidth() * scale;
  }

  @Override
  final void drawImage(
      final GraphicsWriter content, final float currentX, final float currentY) {

    var pdfImage = inner.getPdfImage();
    // Draws nothing when the inner element has no PDF image.
    if(pdfImage != null) {
      var maxHeight = getImageHeight();
      var startY = currentY;

      // For example, an image height of 30 against a max ascent of 20 lowers the start by 5, and
      // an image no taller keeps currentY.
      if(parent != null) {
        var parentHeight = parent.maxAscent();
        if(maxHeight > parentHeight) {
          startY = currentY - ((maxHeight - parentHeight) / 2);
        }
      }
      // The y passed is the start plus the scaled height.
      content.drawImageScaled(pdfImage, currentX, startY + maxHeight, true, scale);
    }
  }

  @Override
  final float getImageHeight() {
    return inner.getImageHeight() * scale;
  }
}
