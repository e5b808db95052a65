/*
 * Reads a byte array sequentially. readUnsignedByte returns the next byte as 0 to 255 and advances
 * the position. At the end of the array it throws EOFException without moving the position.
 */
package com.zensario.font.cff;

import java.io.EOFException;
import java.util.Arrays;

public final class ByteReader {

  private final byte[] data;
  private int position;

  public ByteReader(byte[] bytes) {
    this.data = bytes;
  }

  public final int getPosition() {
    return position;
  }

  public final boolean hasRemaining() {
    return (position < data.length);
  }

  public final int readUnsignedByte() throws EOFException {
    int value = readByteOrMinus();
    if (value < 0) {
      throw new EOFException();
    }
    return value;
  }

  /**
   * An out-of-range index throws a RuntimeException, which becomes -1. The increment is never
   * reached, so the position stays put.
   */
  private int readByteOrMinus() {
    try {
      int value = data[position] & 0xFF;
      position++;
      return value;
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /**
   * Copies an absolute range without using or moving the position. Arrays.copyOfRange zero-pads
   * any part of the range that lies past the end of the data.
   */
  public final byte[] readBytes(int lenIndexOffset, int length) {
    return Arrays.copyOfRange(data, lenIndexOffset, lenIndexOffset + length);
  }

}
