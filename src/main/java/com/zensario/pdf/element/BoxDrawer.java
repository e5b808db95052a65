/*
 * Stores the two end points of a decoration line, fixed at construction, and draws them only when
 * paint is called, which happens after the enclosing container has drawn its own frame or
 * background.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.syntax.content.GraphicsWriter;

import java.awt.Color;

/**
 * A text decoration line (underline, overline, line-through) from (x1, y1) to (x2, y2).
 */
final class BoxDrawer extends Painter {

  private final float x1;
  private final float y1;
  private final float x2;
  private final float y2;

  BoxDrawer(final GraphicsWriter writer, final float x1, final float y1, final float x2, final float y2, final Color color) {
    super(writer, color);
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  @Override
  public final void paint() {
    // A null colour goes to drawLine, which takes no colour; any other colour goes to
    // drawStrokedLine together with the 0f argument.
    if (color == null) {
      writer.drawLine(x1, y1, x2, y2);
    } else {
      writer.drawStrokedLine(x1, y1, x2, y2, 0f, color);
    }
  }
}
