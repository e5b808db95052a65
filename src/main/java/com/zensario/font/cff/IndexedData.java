/*
 * Copies or measures a whole INDEX exactly as it sits in the source stream, from the start to the
 * end position that IndexReader recorded, without re-encoding it.
 */
package com.zensario.font.cff;

import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class IndexedData {

    private final RandomAccessStream reader;
    private final CffIndex index;

    IndexedData(RandomAccessStream reader, CffIndex index) {
        this.reader = reader;
        this.index = index;
    }

    final void writeData(ByteArrayOutputStream out) throws IOException {
        long startOffset = index.getStartOffset();
        long endOffset = index.getEndOffset();
        int length = (int) (endOffset - startOffset);

        byte[] data = new byte[length];
        // Moves the shared reader, leaving it at the INDEX's end offset once readFully completes.
        reader.seek(startOffset);
        reader.readFully(data);
        out.write(data);
    }

    final int getLength() {
        long startOffset = index.getStartOffset();
        long endOffset = index.getEndOffset();
        return (int) (endOffset - startOffset);
    }
}
