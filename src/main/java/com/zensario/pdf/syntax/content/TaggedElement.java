/*
 * Holds one image placement until it is drawn: its position, an optional explicit size or scale,
 * an optional clip and a marked-content id. The drawn size is worked out on request.
 */
package com.zensario.pdf.syntax.content;

import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.objects.PdfRectangle;

/**
 * Container for allowing for the assignment of a marked-id.
 */
final class TaggedElement {

  final PdfImage xObject;
  final float x;
  final float y;
  private float explicitWidth;
  private float explicitHeight;
  private float scale;
  PdfRectangle clip;
  /**
   * A value of -1 means untagged, and isTagged tests against it.
   */
  int markedId = -1;
  
  //------------------------------------------------------------------------

  TaggedElement(PdfImage xObject, float x, float y, float scale) {
    this(xObject, x, y, 0f, 0f, scale);
  }
  
  TaggedElement(PdfImage xObject, float x, float y, float width, float height, float scale) {
    this.xObject = xObject;
    this.x = x;
    this.y = y;
    // An explicit size is kept only when both width and height are positive. Otherwise the getters
    // fall back to the natural size times scale, so a 200x100 image at scale 0.5 draws at 100x50.
    if( width > 0 && height > 0 ) {
      this.explicitWidth = width;
      this.explicitHeight = height;
    }
    this.scale = scale;
  }
  
  final float getWidth() {
    if( explicitWidth > 0 ) {
      return explicitWidth;
    }
    return xObject.getNaturalWidth() * scale;
  }
  
  final float getHeight() {
    if( explicitHeight > 0 ) {
      return explicitHeight;
    }
    return xObject.getNaturalHeight() * scale;
  }
  
  final boolean isTagged() {
    return markedId != -1;
  }

}
