/*
 * Builds the subset CharStrings INDEX. loadGlyphs puts the source char string of glyph 0 first,
 * then adds one per requested non-zero glyph id, mapped through cffTable.getGlyphId. size and
 * writeTo share that lazily built list, so both see the same glyphs in the same order.
 */
package com.zensario.font.cff;

import com.zensario.font.table.CffTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class CffGlyphIndex {

  private final CffTable cffTable;
  private final CffIndex charStringsSource;
  private final Collection<Integer> glyphIds;
  private List<GlyphData> glyphs;

  CffGlyphIndex(CffTable cffTable, Collection<Integer> glyphIds) throws IOException {
    this.cffTable = cffTable;
    this.charStringsSource = cffTable.readCharStrings();
    this.glyphIds = glyphIds;
  }

  /**
   * Writes a 2-byte count, an offset size of 4, then count + 1 four-byte offsets starting at 1,
   * and then the data. Example: glyph data of 10 and 5 bytes gives offsets 1, 11 and 16.
   */
  final void writeTo(ByteArrayOutputStream out) throws IOException {
    List<GlyphData> glyphs = loadGlyphs();
    out.write(ByteBuffer.allocate(2).putShort((short) glyphs.size()).array());
    out.write(4);
    int offset = 1;
    out.write(ByteBuffer.allocate(4).putInt(offset).array());
    for (GlyphData data : glyphs) {
      offset += data.bytes.length;
      out.write(ByteBuffer.allocate(4).putInt(offset).array());
    }
    for (GlyphData data : glyphs) {
      out.write(data.bytes);
    }
  }

  final int size() {
    int size = 3;
    List<GlyphData> glyphs = loadGlyphs();
    int count = glyphs.size();
    // Three header bytes plus four per offset. The same two glyphs take 3 + 12 + 15 = 30 bytes.
    size += (count + 1) << 2;
    for (GlyphData data : glyphs) {
      size += data.bytes.length;
    }
    return size;
  }

  private List<GlyphData> loadGlyphs() {
    if (glyphs == null) {
      glyphs = new ArrayList<>();
      glyphs.add(new GlyphData(charStringsSource.getEntryBytes(0)));
      if (glyphIds != null) {
        for (int grId : glyphIds) {
          if (grId == 0) {
            continue;
          }
          int charStringGID = cffTable.getGlyphId(grId);
          // A mapped id of 0 reuses glyph 0's char string. This keeps one entry per requested id,
          // so positions line up with the charset, which lists the same non-zero ids after an
          // implied glyph 0.
          if (charStringGID == 0) {
            glyphs.add(new GlyphData(charStringsSource.getEntryBytes(0)));
            continue;
          }
          glyphs.add(new GlyphData(charStringsSource.getEntryBytes(charStringGID)));
        }
      }
    }

    return glyphs;
  }

}
