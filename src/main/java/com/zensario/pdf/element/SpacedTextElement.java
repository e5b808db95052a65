package com.zensario.pdf.element;

/**
 * Text whose glyph spacing is fixed (e.g. text laid out glyph by glyph); line justification does
 * not add character spacing to it.
 */
public final class SpacedTextElement extends TextRun {

  /**
   * Only this package creates these elements, passing the text with a width already measured.
   */
  SpacedTextElement(final String text, final float width) {
    super(text, width);
  }
}
