package com.zensario.pdf.element;

/**
 * A fixed space, such as an indent: justification leaves it as it is.
 */
final class FixedSpacerElement extends LineItem {

  /**
   * Keeps the inherited no-op stretch, so its width never changes under justification.
   */
  FixedSpacerElement(final float width) {
    super(width);
  }
}
