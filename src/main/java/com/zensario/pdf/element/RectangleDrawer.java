/*
 * Keeps a rectangle's corner, size and fill colour from construction and fills it only when paint
 * is called, so the queued background comes out on top of the enclosing container's own drawing.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.syntax.content.GraphicsWriter;

import java.awt.Color;

/**
 * A filled text background rectangle.
 */
final class RectangleDrawer extends Painter {

  private final float x;
  private final float y;
  private final float width;
  private final float height;

  RectangleDrawer(final GraphicsWriter writer, final float x, final float y, final float width, final float height, final Color color) {
    super(writer, color);
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public final void paint() {
    writer.fillRect(x, y, width, height, color);
  }
}
