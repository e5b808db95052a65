package com.zensario.pdf.element;

/**
 * A space between words; justification widens it.
 */
final class SpacerElement extends LineItem {

  SpacerElement(final float width) {
    super(width);
  }

  /**
   * Adds the amount to the width; a negative amount narrows the space.
   */
  @Override
  public final void stretch(final float amount) {
    setWidth(getWidth() + amount);
  }

  @Override
  public final String toString() {
    return " ";
  }
}
