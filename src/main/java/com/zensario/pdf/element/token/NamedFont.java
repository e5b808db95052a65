/*
 * Token that pairs a piece of text with the computed style it is rendered in.
 */
package com.zensario.pdf.element.token;

import com.zensario.pdf.style.ComputedStyle;

public final class NamedFont extends Marker {

  private final ComputedStyle font;

  public NamedFont(final String text, final ComputedStyle font) {
    super(text);
    this.font = font;
  }

  public final ComputedStyle getFont() {
    return font;
  }
}
