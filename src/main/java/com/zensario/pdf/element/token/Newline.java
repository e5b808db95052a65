/*
 * Singleton marker with null text; the constructor is private, so compare against NEWLINE.
 */
package com.zensario.pdf.element.token;

public final class Newline extends Marker {

  public static final Newline NEWLINE = new Newline();

  private Newline() {
    super(null);
  }
}
