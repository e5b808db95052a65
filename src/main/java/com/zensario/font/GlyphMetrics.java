/*
 * Holds a glyph id, its advance width and a reassignable order value. compareTo sorts instances by
 * order, ascending.
 */
package com.zensario.font;

public final class GlyphMetrics implements Comparable {

  public final int glyphId;
  /**
   * The only field that is not final, so order can change after construction.
   */
  public int order;
  public final int advance;

  public GlyphMetrics(int glyphId, int order, int advance) {
    this.glyphId = glyphId;
    this.order = order;
    this.advance = advance;
  }

  @Override
  public final String toString() {
    return String.format("%d %d %d", glyphId, order, advance);
  }

  @Override
  public final int compareTo(Object o) {
    GlyphMetrics g = (GlyphMetrics) o;
    return order - g.order;
  }

}
