/*
 * Base for table parsers: load finds the font's record for the tag, seeks the font's stream to the
 * table start and calls parse.
 */
package com.zensario.font.table;

import com.zensario.font.TrueTypeFont;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;

public abstract class Table {

    private final TableTag tag;

    protected TrueTypeFont font;
    protected RandomAccessStream reader;
    protected TableRecord record;

    protected Table(TableTag tag) {

        this.tag = tag;
    }

    public final void load(TrueTypeFont font) {

        record = font.getTableRecord(tag);

        // Without a record, font and reader stay null and parse is not called.
        if (record == null) return;

        this.font = font;
        this.reader = font.getReader();

        try {
            reader.seek(record.getOffset());
            parse();

        } catch (IOException e) {

            // IOException is rethrown unchecked, so load declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    protected abstract void parse() throws IOException;
}
