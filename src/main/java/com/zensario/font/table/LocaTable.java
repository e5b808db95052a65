/*
 * Reads loca offsets into an int array, choosing 16-bit or 32-bit entries by the font's loc format
 * and deriving the entry count from the table length.
 */
package com.zensario.font.table;

import java.io.IOException;
import java.util.Arrays;

public final class LocaTable extends Table {

    private static final int INITIAL_CAPACITY = 1024;

    private int[] offsets;

    public LocaTable() {
        super(TableTag.LOCA);
    }

    @Override
    protected final void parse() throws IOException {

        if (font.isShortLocaFormat()) {

            int count = (record.getLength() / 2);
            // The array starts with at most 1024 slots and grows while reading; for example, a
            // count of 3000 goes 1024, 2048, 3000.
            offsets = new int[Math.max(0, Math.min(count, INITIAL_CAPACITY))];

            for (int i = 0; i < count; i++) {

                if (i == offsets.length) offsets = grow(offsets, count);

                // Short entries hold half the offset, so 0x0100 becomes 512.
                offsets[i] = reader.readUnsignedShort() << 1;
            }
        } else {

            int count = record.getLength() / 4;
            offsets = new int[Math.max(0, Math.min(count, INITIAL_CAPACITY))];

            for (int i = 0; i < count; i++) {

                if (i == offsets.length) offsets = grow(offsets, count);

                offsets[i] = reader.readInt();
            }
        }
    }

    private static int[] grow(int[] array, int limit) {

        // Doubles in long arithmetic, with a minimum of 1 and a cap of limit.
        return Arrays.copyOf(array, (int) Math.min(limit, Math.max(1L, array.length * 2L)));
    }

    public final int[] getOffsets() {

        return offsets;
    }

}
