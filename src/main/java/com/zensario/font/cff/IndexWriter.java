/*
 * Writes a CFF INDEX built from a CffIndex's cached entries, either all of them or only those at
 * the listed indices, in list order. Each entry is serialized through CffFont.toBytes, so edits
 * made to the cached fonts are included.
 */
package com.zensario.font.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class IndexWriter {

    private List<Integer> glyphIndices;

    public IndexWriter() {
    }

    public IndexWriter(List<Integer> glyphIndices) {
        this.glyphIndices = glyphIndices;
    }

    public final void writeSubsetIndex(CffIndex fullIndex, ByteArrayOutputStream out) throws IOException {
        // With a list, its size is the count, and a duplicate index is written twice.
        int count = (glyphIndices != null) ? glyphIndices.size() : fullIndex.getCount();
        if (count > 0) {
            byte[] indexData = ByteBuffer.allocate(2).putShort((short) count).array();
            out.write(indexData);

            int offSize = fullIndex.getOffSize();
            List<byte[]> dataEntries = new ArrayList<>();
            if (glyphIndices != null) {
                for (int glyphIndex : glyphIndices) {
                    CffFont entry = fullIndex.getCachedEntry(glyphIndex);
                    dataEntries.add(entry.toBytes());
                }
            } else {
                for (int i = 0; i < count; i++) {
                    CffFont entry = fullIndex.getCachedEntry(i);
                    dataEntries.add(entry.toBytes());
                }
            }

            // Reuses the source offset size, so the final offset must fit in that many bytes;
            // encodeOffset keeps only the low bytes.
            out.write(fullIndex.getOffSize());
            // INDEX offsets are 1-based, so entries of 10 and 5 bytes give offsets 1, 11 and 16.
            int nextOffset = 1;
            out.write(encodeOffset(nextOffset, offSize));
            for (byte[] entryData : dataEntries) {
                nextOffset += entryData.length;
                out.write(encodeOffset(nextOffset, offSize));
            }
            for (byte[] entryData : dataEntries) {
                out.write(entryData);
            }
        } else {
            // An empty INDEX is only its two-byte zero count.
            out.write(ByteBuffer.allocate(2).putShort((short) count).array());
        }
    }

    // Big-endian offset of offSize bytes
    private static byte[] encodeOffset(int offset, int offSize) {
        byte[] buf = new byte[offSize];
        for (int i = offSize; i > 0; i--) {
            // For example, 300 with offSize 2 gives 0x01, 0x2C.
            buf[offSize - i] = (byte) (offset >>> (8 * (i - 1)));
        }
        return buf;
    }
}
