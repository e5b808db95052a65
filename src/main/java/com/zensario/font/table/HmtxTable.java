/*
 * Reads advance widths from the horizontal metric records, scaled to 1000 units per em; the font
 * must already report the metric count and units per em when parse runs.
 */
package com.zensario.font.table;

import java.io.IOException;

public final class HmtxTable extends Table {

    private int length;
    private int[] advance;

    public HmtxTable() {
        super(TableTag.HMTX);
    }

    @Override
    protected final void parse() throws IOException {

        length = font.getNumberOfHMetrics();

        int scale = font.getUnitsPerEm();

        if (scale <= 0) {

            throw new IOException("invalid unitsPerEm(" + scale + ")");
        }

        advance = new int[length];

        for (int i = 0; i < length; i++) {

            // Each record is 4 bytes, and the integer division truncates: an advance of 1229 at
            // 2048 units per em gives 600.
            advance[i] = reader.readUnsignedShort() * 1000 / scale;

            reader.skip(2); // skip left-side-bearing.
        }
    }

    public final int getAdvanceWidth(int glyphIndex) {

        if (glyphIndex < 0 || length <= 0) return 0;

        // Indexes past the last record reuse the last advance.
        return advance[Math.min(glyphIndex, length - 1)];
    }

}
