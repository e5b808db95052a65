/*
 * Singleton marker with null text; the constructor is private, so compare against REST.
 */
package com.zensario.pdf.element.token;

public final class Rest extends Marker {

  public static final Rest REST = new Rest();

  private Rest() {
    super(null);
  }
}
