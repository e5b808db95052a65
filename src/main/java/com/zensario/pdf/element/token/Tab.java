/*
 * Singleton marker with null text; the constructor is private, so compare against TAB.
 */
package com.zensario.pdf.element.token;

public final class Tab extends Marker {

  public static final Tab TAB = new Tab();

  private Tab() {
    super(null);
  }
}
