/*
 * Holds one glyph's raw char string bytes for CffGlyphIndex.
 */
package com.zensario.font.cff;

final class GlyphData {

  final byte[] bytes;

  GlyphData(byte[] bytes) {
    this.bytes = bytes;
  }

}
