/*
 * Base token type holding the text it stands for; some subclasses pass null or an empty string.
 */
package com.zensario.pdf.element.token;

public abstract class Marker {

  private final String text;

  protected Marker(final String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
