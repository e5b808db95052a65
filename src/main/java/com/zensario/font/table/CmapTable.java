/*
 * Collects every encoding record of the cmap table. For each record it seeks to the subtable,
 * picks a reader by format number and lets that reader fill one code-to-glyph map shared by all
 * subtables. getGlyph substitutes a cached default glyph for codes that were never mapped.
 */
package com.zensario.font.table;

import com.zensario.font.GlyphMetrics;
import com.zensario.font.cmap.CmapSubtableReader;
import com.zensario.font.cmap.EncodingRecord;
import com.zensario.font.cmap.Format0Reader;
import com.zensario.font.cmap.Format12Reader;
import com.zensario.font.cmap.Format2Reader;
import com.zensario.font.cmap.Format4Reader;
import com.zensario.font.cmap.Format6Reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CmapTable extends Table {

    private final Map<Integer, GlyphMetrics> glyphsByCode = new HashMap<Integer, GlyphMetrics>();
    private GlyphMetrics defaultGlyph;

    public CmapTable() {
        super(TableTag.CMAP);
    }

    @Override
    protected final void parse() throws IOException {

        // Skips the 2-byte version; the next unsigned short is the number of encoding records.
        reader.skip(2);

        // Records are gathered before any subtable is read, because parsing a subtable moves the
        // reader away from the record list.
        List<EncodingRecord> records = new ArrayList<EncodingRecord>();

        for (int i = 0, count = reader.readUnsignedShort(); i < count; i++) {

            int platformID = reader.readUnsignedShort();
            int encodingID = reader.readUnsignedShort();
            int subtableOffset = reader.readInt();

            records.add(new EncodingRecord(platformID, encodingID, subtableOffset));
        }

        for (EncodingRecord record : records) {

            // Subtable offsets are relative to the table start, so the table's absolute offset is
            // added.
            reader.seek(this.record.getOffset() + record.getSubtableOffset());

            int format = reader.readUnsignedShort();
            boolean isWindows = record.isWindowsUnicode();

            CmapSubtableReader subtable;

            switch (format) {

                case 0:
                    subtable = new Format0Reader();
                    break;

                case 2:
                    subtable = new Format2Reader();
                    break;

                case 4:
                    // Only the format 4 reader is told whether the record is Windows Unicode.
                    subtable = new Format4Reader(isWindows);
                    break;

                case 6:
                    subtable = new Format6Reader();
                    break;

                case 12:
                    subtable = new Format12Reader();
                    break;

                default:
                    // Unsupported formats are reported on standard output and skipped; the
                    // remaining records still parse.
                    System.out.println("unsupported cmap format(" + format + ")");
                    subtable = null;
                    break;
            }

            if (subtable != null) {

                subtable.open(glyphsByCode, font);
                // open() hands out the shared stream rewound; the subtable goes on after its format.
                reader.seek(this.record.getOffset() + record.getSubtableOffset() + 2);
                subtable.parse();
            }
        }
    }

    public final boolean containsCode(int code) {
        return glyphsByCode.containsKey(code);
    }

    public final GlyphMetrics getGlyph(int code) {

        GlyphMetrics glyph = glyphsByCode.get(code);

        // Once defaultGlyph is non-null it answers every later miss. If neither an order-0 glyph
        // nor code 63 is mapped, the result is null and the search repeats on the next miss.
        if (glyph == null) {

            if (defaultGlyph == null) {

                // fall back to glyph index 0, or '?' if there is none
                for (GlyphMetrics g : glyphsByCode.values()) {

                    if (g.order == 0) {

                        defaultGlyph = g;
                        break;
                    }
                }
            }
            if (defaultGlyph == null) {

                defaultGlyph = glyphsByCode.get(63);
            }
            return defaultGlyph;
        }
        return glyph;
    }

    public final Collection<GlyphMetrics> getGlyphs() {
        // This is the map's live values view, so it reflects any entries added after the call.
        return glyphsByCode.values();
    }

}
