/*
 * Parses a font collection header. If the first four bytes are not "ttcf", it returns the shared
 * empty collection. Otherwise it reads the font count and one 32-bit offset per font. It then
 * parses a FontReader at each offset on the same stream and points each face at the collection
 * file.
 */
package com.zensario.font;

import com.zensario.util.FileIoUtils;
import com.zensario.util.RandomAccessStream;

import java.io.File;
import java.io.IOException;

/** Reads TTF collections. */
public final class TtcReader {

  final TtcCollection read(File ttcFile) {
    RandomAccessStream reader = null;
    try {
      reader = new RandomAccessStream(ttcFile);
      if (!"ttcf".equals(reader.readString(4))) {
        return TtcCollection.EMPTY;
      }

      long fontCount = reader.readUInt32();
      // Counts above file length / 4 are rejected before the offset array is allocated, because
      // each offset alone takes four bytes. Example: a 400-byte file allows at most 100 fonts.
      if (fontCount < 0 || fontCount > ttcFile.length() / 4) {
        throw new IllegalArgumentException("Invalid number of fonts in collection: " + fontCount);
      }
      int numFonts = (int) fontCount;
      long[] offsets = new long[numFonts];
      for (int i = 0; i < numFonts; i++) {
        offsets[i] = reader.readUInt32();
      }

      TtcCollection ttc = new TtcCollection(offsets);
      // Faces are added in offset-array order, which matches the index lookup in
      // TtcCollection.openFace.
      for (long offset : offsets) {
        reader.seek(offset);
        FontReader table = new FontReader(reader);
        table.getFace().setFile(ttcFile);
        ttc.addFace(table);
      }

      return ttc;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      FileIoUtils.closeQuietly(reader);
    }
  }
}
