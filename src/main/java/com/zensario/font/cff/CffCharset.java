/*
 * Writes a charset: a zero format byte, then each non-zero glyph id as a big-endian 16-bit value.
 * Glyph 0 is implied and never listed; with null ids, only the format byte is written.
 */
package com.zensario.font.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

final class CffCharset {

  private final Collection<Integer> glyphIds;

  CffCharset(Collection<Integer> glyphIds) {
    this.glyphIds = glyphIds;
  }

  final void writeTo(ByteArrayOutputStream out) throws IOException {
    out.write(0);
    if (glyphIds == null) {
      return;
    }
    for (int grn : glyphIds) {
      if (grn != 0) {
        out.write(ByteBuffer.allocate(2).putShort((short) grn).array());
      }
    }
  }

  /**
   * Counts the same bytes writeTo emits. Example: ids {0, 5, 9} give 1 + 2 × 2 = 5 bytes.
   */
  final int size() {
    int size = 1;
    for (int gid : glyphIds) {
      if (gid != 0) {
        size += 2;
      }
    }
    return size;
  }

}
