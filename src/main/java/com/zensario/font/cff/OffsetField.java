/*
 * Copies the 4 bytes at a fixed stream position unchanged into the output, without interpreting
 * them, after seeking the shared reader there.
 */
package com.zensario.font.cff;

import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class OffsetField {

    private final RandomAccessStream reader;
    private final long position;

    OffsetField(RandomAccessStream reader, long position) {
        this.reader = reader;
        this.position = position;
    }

    final void writeOffset(ByteArrayOutputStream out) throws IOException {
        byte[] data = new byte[4];
        reader.seek(position);
        reader.readFully(data);
        out.write(data);
    }
}
