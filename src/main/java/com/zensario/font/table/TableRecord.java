package com.zensario.font.table;

/** One entry of the sfnt table directory: the checksum, offset and length of a table. */
public final class TableRecord {

    private final int checksum;
    private final int offset;
    private final int length;

    public TableRecord(int checksum, int offset, int length) {
        this.checksum = checksum;
        this.offset = offset;
        this.length = length;
    }

    public final int getChecksum() {
        return checksum;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getLength() {
        return length;
    }
}
