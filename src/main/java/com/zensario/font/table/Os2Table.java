/*
 * Reads the OS/2 table in byte order from the table start, skipping some spans, and fills
 * version-dependent fields only when the version says they exist. Positive descenders are negated,
 * and cap height falls back to a share of units per em for early versions.
 */
package com.zensario.font.table;

import java.io.IOException;

public final class Os2Table extends Table {

    private int version;
    private short xAvgCharWidth;
    private int weightClass;
    private int widthClass;
    private short fsType;
    private short subscriptXSize;
    private short subscriptYSize;
    private short subscriptXOffset;
    private short subscriptYOffset;
    private short superscriptXSize;
    private short superscriptYSize;
    private short superscriptXOffset;
    private short superscriptYOffset;
    private short strikeoutSize;
    private short strikeoutPosition;
    private short familyClass;
    /**
     * These arrays are allocated once per instance and overwritten by readFully on each parse.
     */
    private byte[] panose = new byte[10];
    private byte[] charRange = new byte[4];
    private int unicodeRange1;
    private int unicodeRange2;
    private int unicodeRange3;
    private short typoAscender;
    private short typoDescender;
    private short typoLineGap;
    private int winAscent;
    private int winDescent;
    private int codePageRange1;
    private int codePageRange2;
    private int capHeight;

    public Os2Table() {
        super(TableTag.OS_2);
    }

    @Override
    protected final void parse() throws IOException {

        this.version = reader.readUnsignedShort();
        this.xAvgCharWidth = reader.readShort();
        this.weightClass = reader.readUnsignedShort();
        this.widthClass = reader.readUnsignedShort();
        this.fsType = reader.readShort();

        this.subscriptXSize = reader.readShort();
        this.subscriptYSize = reader.readShort();
        this.subscriptXOffset = reader.readShort();
        this.subscriptYOffset = reader.readShort();

        this.superscriptXSize = reader.readShort();
        this.superscriptYSize = reader.readShort();
        this.superscriptXOffset = reader.readShort();
        this.superscriptYOffset = reader.readShort();

        this.strikeoutSize = reader.readShort();
        this.strikeoutPosition = reader.readShort();
        this.familyClass = reader.readShort();

        reader.readFully(this.panose);

        // Every later field depends on this exact 16-byte skip; a different count would shift all
        // of them.
        reader.skip(16); // ulUnicodeRange

        reader.readFully(this.charRange);

        this.unicodeRange1 = reader.readUnsignedShort();
        this.unicodeRange2 = reader.readUnsignedShort();
        this.unicodeRange3 = reader.readUnsignedShort();

        this.typoAscender = reader.readShort();
        this.typoDescender = reader.readShort();
        // After this, typoDescender is at most zero; for example, 250 becomes -250.
        if (this.typoDescender > 0) {
            this.typoDescender = (short) -this.typoDescender;
        }
        this.typoLineGap = reader.readShort();

        this.winAscent = reader.readUnsignedShort();
        this.winDescent = reader.readUnsignedShort();

        // With version 0 nothing more is read here, so both ranges stay 0.
        this.codePageRange1 = 0;
        this.codePageRange2 = 0;

        if (this.version > 0) {

            this.codePageRange1 = reader.readInt();
            this.codePageRange2 = reader.readInt();
        }

        if (this.version > 1) {

            reader.skip(2); // xHeight

            this.capHeight = reader.readShort();

        } else {

            // The fallback is 70% of units per em, truncated, so 2048 gives 1433.
            this.capHeight = (int) (0.7 * font.getUnitsPerEm());
        }
    }

    public final int getTypoAscenderOrWeight() {

        // xAvgCharWidth is raised to at least 500: 420 gives 500, while 612 stays 612.
        return Math.max(xAvgCharWidth, 500);
    }

    public final int getCapHeight() {

        return capHeight;
    }

    public final int getTypoAscender() {
        return typoAscender;
    }

    public final int getTypoDescender() {
        return typoDescender;
    }
}
