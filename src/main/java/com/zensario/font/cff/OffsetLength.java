/*
 * Immutable pair of an int offset and an int length.
 */
package com.zensario.font.cff;

public final class OffsetLength {

  private final int offset;
  private final int length;

  public OffsetLength(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }

}
