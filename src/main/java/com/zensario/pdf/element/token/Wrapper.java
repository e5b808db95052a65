/*
 * Token that pairs an inner marker with a link marker and has empty text of its own. The type
 * checks report whether the inner element is an image size, an IndexException or a FootnoteText.
 * Line uses the latter two when classifying its content.
 */
package com.zensario.pdf.element.token;

import com.zensario.pdf.component.footnote.FootnoteText;
import com.zensario.pdf.component.index.IndexException;
import com.zensario.pdf.component.link.LinkMarker;

public final class Wrapper extends Marker {

  private final Marker element;
  private final LinkMarker style;

  public Wrapper(final Marker element, final LinkMarker style) {
    super("");

    this.element = element;
    this.style = style;
  }

  public final boolean hasSize() {
    return element instanceof ImageSize;
  }

  /**
   * Returns null for any other inner element, so check hasSize first.
   */
  public final ImageSize getSize() {
    if(element instanceof ImageSize) {
      return (ImageSize) element;
    }
    return null;
  }

  public final boolean isBox() {
    return element instanceof IndexException;
  }

  public final boolean isShape() {
    return element instanceof FootnoteText;
  }

  public final Marker getElement() {
    return element;
  }

  public final LinkMarker getStyle() {
    return style;
  }
}
