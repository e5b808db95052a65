/*
 * A run of identical spaces whose stored width is per space; the reported width is the count times
 * that width.
 */
package com.zensario.pdf.element;

final class RepeatedSpace extends LineItem {

  private final int count;

  RepeatedSpace(final float width, final int count) {
    super(width);
    this.count = count;
  }

  @Override
  public final float getWidth() {
    return count * super.getWidth();
  }

  final int getCount() {
    return count;
  }
}
