/*
 * A piece of text with a measured width, whose length is its character count, with null counting
 * as 0.
 */
package com.zensario.pdf.element;

public class TextRun extends LineItem {

  private final String text;

  TextRun(final String text, final float width) {
    super(width);
    this.text = text;
  }

  @Override
  int getLength() {
    return text == null ? 0 : text.length();
  }

  /**
   * Widens by amount per character, e.g. 4 characters and 0.5 add 2.
   */
  @Override
  public final void stretch(final float amount) {
    setWidth(getWidth() + getLength() * amount);
  }

  @Override
  public String toString() {
    return text;
  }
}
