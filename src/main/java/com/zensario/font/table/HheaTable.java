/*
 * Reads the horizontal header in byte order from the table start and exposes the line gap and the
 * number of horizontal metric records.
 */
package com.zensario.font.table;

import java.io.IOException;

public final class HheaTable extends Table {

    private int version;
    private short ascender;
    private short descender;
    private short lineGap;
    private int advanceWidthMax;
    private short minLeftSideBearing;
    private short minRightSideBearing;
    private short xMaxExtent;
    private short caretSlopeRise;
    private short caretSlopeRun;
    private short caretOffset;
    private short metricDataFormat;
    private int numberOfHMetrics;

    public HheaTable() {
        super(TableTag.HHEA);
    }

    @Override
    protected final void parse() throws IOException {

        // short ascender 위, descender 아래, lineGap : 추천 라인 갭
        // 라인 간의 거리는 ascender + lineGap + (-descender)
        version = reader.readInt();
        ascender = reader.readShort();
        descender = reader.readShort();
        // For example, ascender 800, descender -200 and lineGap 90 give 800 + 90 + 200 = 1090
        // units between lines.
        lineGap = reader.readShort();

        advanceWidthMax = reader.readUnsignedShort();
        minLeftSideBearing = reader.readShort();
        minRightSideBearing = reader.readShort();
        xMaxExtent = reader.readShort();

        caretSlopeRise = reader.readShort();
        caretSlopeRun = reader.readShort();
        caretOffset = reader.readShort();

        // Four reserved 16-bit fields sit before metricDataFormat; without this skip the last two
        // fields would read the wrong bytes.
        reader.skip(8); // reserved

        metricDataFormat = reader.readShort();
        // Read unsigned, so the count ranges from 0 to 65535.
        numberOfHMetrics = reader.readUnsignedShort();
    }

    public final int getLineGap() {
        return lineGap;
    }

    public final int getNumberOfHMetrics() {
        return numberOfHMetrics;
    }
}
