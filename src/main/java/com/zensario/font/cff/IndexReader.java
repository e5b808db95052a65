/*
 * Parses a CFF INDEX from the stream's current position into a CffIndex. It reads the 2-byte
 * count, then the offset size and count+1 offsets, then the entry data, which is copied into
 * memory. The start and end stream positions are recorded so the raw INDEX can later be copied
 * verbatim. IOExceptions surface as RuntimeException.
 */
package com.zensario.font.cff;

import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class IndexReader {

    public static CffIndex readIndex(RandomAccessStream reader) {
        try {
            long startOffset = reader.getPosition();
            int count = reader.readUnsignedShort();

            CffIndex index = new CffIndex(count);
            index.setStartOffset(startOffset);

            // An empty INDEX is just its 2-byte count, with no offset size and no data.
            if (count == 0) {
                index.setEndOffset(reader.getPosition());
                return index;
            }

            byte offSize = reader.readByte();
            index.setOffSize(offSize);
            for (int i = 0; i <= count; i++) {
                index.setOffset(i, reader.readOffset(offSize));
            }

            // The data length is the last offset minus the first; stored offsets 0, 10 and 15 give
            // 15 bytes.
            int length = index.getOffset(count) - index.getOffset(0);
            if (length < 0) {
                throw new IOException("Invalid INDEX data length");
            }
            byte[] data = readBlock(reader, length);
            index.setData(data);
            index.setEndOffset(reader.getPosition());

            return index;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Reads in chunks so that memory grows only with the data actually present
    private static byte[] readBlock(RandomAccessStream reader, int length) throws IOException {
        // For example, 20000 bytes are read as 8192, 8192 and 3616, while a length of 0 yields an
        // empty array without reading.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            reader.readFully(chunk);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
