package com.zensario.pdf.element;

import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.objects.PdfImage;

/**
 * An image inside a line of text, as wide and as high as the image in points; an image taller
 * than the line's ascent is centred on it.
 */
public class ImageElement extends LineItem {

  private final PdfImage pdfImage;
  private TextLine parent;

  /** For wrappers that take their image from another element. */
  protected ImageElement() {
    // An element with no image of its own has width 0, its size getters return 0 and drawImage
    // draws nothing.
    super(0);
    this.pdfImage = null;
  }

  public ImageElement(final PdfImage pdfImage) {
    super(pdfImage.getWidth());
    this.pdfImage = pdfImage;
  }

  public final PdfImage getPdfImage() {
    return pdfImage;
  }

  /** Remembers the line the image sits on, so it can be centred on the line's ascent. */
  public void setHeightLimit(final TextLine parent) {
    this.parent = parent;
  }

  public float getImageWidth() {
    return pdfImage == null ? 0 : pdfImage.getWidth();
  }

  float getImageHeight() {
    return pdfImage == null ? 0 : pdfImage.getNaturalHeight();
  }

  void drawImage(final GraphicsWriter content, final float currentX, final float currentY) {
    if (pdfImage == null || pdfImage.checkNumbered()) {
      return;
    }
    var height = getImageHeight();
    var startY = currentY;
    if (parent != null) {
      var parentHeight = parent.maxAscent();
      // Only an image taller than the ascent is moved. It is lowered by half the excess: height 20
      // on ascent 12 starts 4 below currentY, so it reaches 16 above.
      if (height > parentHeight) {
        startY = currentY - ((height - parentHeight) / 2);
      }
    }
    // The image's top edge is passed.
    content.drawImage(pdfImage, currentX, startY + height, true);
  }
}
