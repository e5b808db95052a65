/*
 * Holds one parsed private dict and the raw bytes of its local Subrs INDEX, which buildSubrs
 * copies once from the font stream. writeTo emits the dict with its Subrs operand repointed to
 * just past the dict, then the Subrs bytes. size reports the same total. CffSubsetter calls size
 * before writeTo, while the Subrs operand still holds the value read from the font.
 */
package com.zensario.font.cff;

import com.zensario.font.TrueTypeFont;
import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class CffPrivateDict {

  private final TrueTypeFont font;
  private final CffFont index;
  private final int offset;
  private byte[] subrData;

  CffPrivateDict(TrueTypeFont font, byte[] data, int offset) {
    this.font = font;
    this.offset = offset;
    this.index = new CffFont(data);
  }

  final CffFont getIndex() {
    return index;
  }

  private byte[] buildSubrs() throws IOException {
    if (subrData == null) {
      Dict subrs = index.findEntry("Subrs");
      if (subrs != null) {
        RandomAccessStream reader = font.getReader();
        int blobPos = offset + subrs.getOperand(0);
        reader.seek(blobPos);
        int subrCount = reader.readUnsignedShort();
        byte offSize = reader.readByte();
        int indexSize = 2 + 1 + (subrCount + 1) * offSize;
        reader.skip(subrCount * offSize);
        // Skips to the last offset of the INDEX. Offsets start at 1, so the last offset minus 1 is
        // the data length. Example: 2 subrs with offSize 1 give 3 + 3 = 6 header bytes; a last
        // offset of 11 adds 10 data bytes, 16 in all.
        int dataSize = reader.readOffset(offSize) - 1;

        subrData = new byte[indexSize + dataSize];
        reader.seek(blobPos);
        reader.readFully(subrData);
      } else {
        subrData = new byte[0];
      }
    }
    return subrData;
  }

  final void writeTo(ByteArrayOutputStream out) throws IOException {
    byte[] subrsBytes = buildSubrs();
    int privateDictSize = index.getLength();

    Dict subrs = index.findEntry("Subrs");
    if (subrs != null) {
      // Subrs offsets count from the start of the private dict, so the new offset is the dict's
      // length. That length is the parsed length corrected by how many more or fewer bytes the new
      // operand encodes to than the old one.
      int newOffset = privateDictSize + (Dict.encodedSize(privateDictSize) - Dict.encodedSize(subrs.getOperand(0)));
      subrs.setFirstOperand(newOffset);
    }

    for (Dict e : index.getEntries()) {
      e.writeTo(out);
    }

    if (subrsBytes.length > 0) {
      out.write(subrsBytes);
    }
  }

  final int size() throws IOException {
    int size = index.getLength();
    size += buildSubrs().length;

    Dict subrs = index.findEntry("Subrs");
    if (subrs != null) {
      size += Dict.encodedSize(index.getLength()) - Dict.encodedSize(subrs.getOperand(0));
    }

    return size;
  }

}
