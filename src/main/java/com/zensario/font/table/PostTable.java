/*
 * Reads the fixed header of the post table and, when the fixed-pitch field equals 1, marks the
 * font's face as fixed pitch during parsing.
 */
package com.zensario.font.table;

import com.zensario.util.RandomAccessStream;

import java.io.IOException;

public final class PostTable extends Table {

    private int formatType;
    private int italicAngle;
    private short underlinePosition;
    private short underlineThickness;
    private int isFixedPitch;

    public PostTable() {
        super(TableTag.POST);
    }

    @Override
    protected final void parse() throws IOException {

        final TableRecord self;

        // Looks the record up again and seeks the font's stream to its offset; without a post
        // record nothing is read and the fields stay 0.
        if ((self = font.getTableRecord(TableTag.POST)) == null) {

            return;
        }

        RandomAccessStream stream = font.getReader();
        stream.seek(self.getOffset());

        formatType = stream.readInt();
        italicAngle = stream.readInt();

        underlinePosition = stream.readShort();
        underlineThickness = stream.readShort();

        isFixedPitch = stream.readInt();

        if (isFixedPitchFlag()) {

            font.getFace().setFixedPitch();
        }
    }

    public final int getItalicAngle() {

        return italicAngle;
    }

    public final int getUnderlinePosition() {

        return underlinePosition;
    }

    public final boolean isFixedPitchFlag() {

        return isFixedPitch == 1;
    }

}
