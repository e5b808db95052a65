/*
 * Reads the fixed-layout head table field by field from the table start, 54 bytes in all, so the
 * read order must match the byte layout. Only unitsPerEm, the bounding box, the loc-format flag
 * and two macStyle bits are exposed.
 */
package com.zensario.font.table;

import java.io.IOException;

public final class HeadTable extends Table {

    private int version;
    private int fontRevision;
    private int checksumAdjustment;
    private int magicNumber;
    private int flagsRaw;
    private int unitsPerEm;
    private long created;
    private long modified;

    private short xMin;
    private short yMin;
    private short xMax;
    private short yMax;
    private int macStyle;
    private int lowestRecPpem;
    private short fontDirectionHint;

    private short indexToLocFormat;
    private short glyphDataFormat;

    public HeadTable() {
        super(TableTag.HEAD);
    }

    @Override
    protected final void parse() throws IOException {

        version = reader.readInt();
        fontRevision = reader.readInt();
        checksumAdjustment = reader.readInt();
        magicNumber = reader.readInt();
        flagsRaw = reader.readUnsignedShort();
        unitsPerEm = reader.readUnsignedShort();

        created = reader.readLong();
        modified = reader.readLong();

        xMin = reader.readShort();
        yMin = reader.readShort();
        xMax = reader.readShort();
        yMax = reader.readShort();

        macStyle = reader.readUnsignedShort();
        lowestRecPpem = reader.readUnsignedShort();
        fontDirectionHint = reader.readShort();
        indexToLocFormat = reader.readShort();
        glyphDataFormat = reader.readShort();
    }

    public final boolean hasYBaselineAtZero() {

        // Tests the lowest bit of macStyle; the next method tests bit 1.
        return (macStyle & 1) != 0;
    }

    public final boolean hasXLeftsideBearingAtZero() {

        return (macStyle & 2) != 0;
    }

    public final int getUnitsPerEm() {

        return unitsPerEm;
    }

    /**
     * Builds a new array on each call, ordered xMin, yMin, xMax, yMax, with the signed 16-bit
     * values widened to int.
     */
    public final int[] getBounds() {
        return new int[] {
                xMin, yMin, xMax, yMax
        };
    }

    public final boolean isShortLocFormat() {

        // Zero selects 16-bit loca entries; any other value, including unexpected ones, is treated
        // as the 32-bit form.
        return indexToLocFormat == 0;
    }
}
