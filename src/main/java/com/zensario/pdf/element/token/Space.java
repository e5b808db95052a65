/*
 * Singleton marker with null text; the constructor is private, so compare against SPACE.
 */
package com.zensario.pdf.element.token;

public final class Space extends Marker {

  public static final Space SPACE = new Space();

  private Space() {
    super(null);
  }
}
