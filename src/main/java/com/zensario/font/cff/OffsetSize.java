/*
 * Immutable pair of an int offset and an int size.
 */
package com.zensario.font.cff;

public final class OffsetSize {

  private final int offset;
  private final int size;

  public OffsetSize(int offset, int size) {
    this.offset = offset;
    this.size = size;
  }

}
