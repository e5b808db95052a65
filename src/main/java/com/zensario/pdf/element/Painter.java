package com.zensario.pdf.element;

import com.zensario.pdf.syntax.content.GraphicsWriter;

import java.awt.Color;

/**
 * A shape whose drawing is put off: containers that paint a frame or a background run their
 * children's painters afterwards, so the shapes come out on top.
 */
public abstract class Painter {

  protected final GraphicsWriter writer;
  protected final Color color;

  protected Painter(final GraphicsWriter writer, final Color color) {
    this.writer = writer;
    this.color = color;
  }

  /**
   * Runs after the container's frame or background is drawn, using the writer and colour given at
   * construction.
   */
  public abstract void paint();
}
