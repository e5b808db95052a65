/*
 * Reads every name record, fetches its string and stores it in a new FontFace, keyed by a CmapKey
 * built from the record's first three fields plus the name ID.
 */
package com.zensario.font.table;

import com.zensario.font.CmapKey;
import com.zensario.font.FontFace;

import java.io.IOException;

public final class NameTable extends Table {

    private FontFace names;

    public NameTable() {
        super(TableTag.NAME);
    }

    @Override
    protected final void parse() throws IOException {

        this.names = new FontFace();

        // Skips the 2-byte format; next come the record count and the string storage offset from
        // the table start.
        reader.skip(2);

        final int count = reader.readUnsignedShort();
        final int stringOffset = reader.readUnsignedShort();

        for (int i = 0; i < count; i++) {

            // Java evaluates arguments left to right, so the three fields are read in record
            // order.
            CmapKey key = CmapKey.of(reader.readUnsignedShort(), reader.readUnsignedShort(), reader.readUnsignedShort());

            final int nameId = reader.readUnsignedShort();
            final int length = reader.readUnsignedShort();
            final int offset = reader.readUnsignedShort();

            // Saving and restoring the position lets the next iteration read the following record
            // instead of string bytes.
            long savePoint = reader.getPosition();

            reader.seek(record.getOffset() + stringOffset + offset);

            String name;

            if (key.isMacintosh()) {

                name = reader.readString(length);

            } else {

                name = reader.readUnicodeString(length);
            }
            this.names.setLocalizedString(key, nameId, name);

            reader.seek(savePoint);
        }
    }

    public final FontFace getNames() {
        return this.names;
    }

}
