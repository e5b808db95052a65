/*
 * Reads FDSelect data, which assigns a font DICT number to each glyph, and rebuilds it for a
 * subset. read must run first; it stores either a per-glyph array (format 0) or a list of glyph
 * ranges (format 3), and any other format leaves format null. build then maps glyph 0 and each
 * requested glyph to a FontDictEntry, one per distinct font DICT number, and gives those entries
 * dense indices in sorted order. write emits the result as format 0, with one index byte per
 * encoded glyph.
 */
package com.zensario.font.cff;

import com.zensario.font.table.CffTable;
import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FdSelect {

    private final CffTable table;
    private FdSelectFormat format;
    /**
     * Keyed by font DICT number, so glyphs that share a font DICT also share one entry.
     */
    private final Map<Integer, FontDictEntry> entriesByGid = new HashMap<>();
    /**
     * Holds one entry per output glyph in output order, glyph 0 first; build only appends, so
     * calling it again adds a second set.
     */
    private final List<FontDictEntry> encodedEntries = new ArrayList<>();
    private List<FontDictEntry> sortedEntries;

    public FdSelect(CffTable table) {
        this.table = table;
    }

    final List<FontDictEntry> getSortedEntries() {
        return sortedEntries;
    }

    public final void read(RandomAccessStream stream, int nGlyphs) throws IOException {
        int format = stream.readUnsignedByte();
        if (format == 0) {
            FdSelectArray array = new FdSelectArray((byte) 0);
            for (int i = 0; i < nGlyphs; i++) {
                array.values.add(stream.readUnsignedByte());
            }
            this.format = array;
        } else if (format == 3) {
            FdSelectRanges ranges = new FdSelectRanges((byte) 0);
            int nRanges = stream.readUnsignedShort();
            for (int i = 0; i < nRanges; i++) {
                int first = stream.readUnsignedShort();
                int fd = stream.readUnsignedByte();
                ranges.ranges.add(new FdSelectRange(first, fd));
            }
            ranges.sentinel = stream.readUnsignedShort();
            this.format = ranges;
        }
    }

    final void build(Collection<Integer> glyphIds) {
        // Glyph 0 always comes first, and the loop below skips it so it appears only once.
        encodedEntries.add(lookupEntry(table.getGlyphId(0)));
        for (Integer glyphId : glyphIds) {
            if (glyphId != 0) {
                encodedEntries.add(lookupEntry(table.getGlyphId(glyphId)));
            }
        }

        sortedEntries = new ArrayList<>(entriesByGid.values());
        Collections.sort(sortedEntries);
        // Renumbers the used font DICTs 0 to n-1 in ascending order; if only 3 and 7 are used,
        // they become 0 and 1.
        for (int i = 0; i < sortedEntries.size(); i++) {
            sortedEntries.get(i).setIndex(i);
        }
    }

    final void write(ByteArrayOutputStream out) {
        out.write(0);
        for (FontDictEntry entry : encodedEntries) {
            out.write(entry.getIndex());
        }
    }

    /**
     * Matches write: one format byte plus one byte per entry.
     */
    final int getEncodedSize() {
        return 1 + encodedEntries.size();
    }

    private FontDictEntry lookupEntry(int glyphId) {
        if (format instanceof FdSelectRanges) {
            FdSelectRanges ranges = (FdSelectRanges) format;
            FdSelectRange range = null;
            // Ranges are taken in file order, and the loop keeps the last range whose first glyph
            // is at or below glyphId. With ranges starting at 0 and 10, glyph 12 takes the second.
            for (FdSelectRange r : ranges.ranges) {
                if (glyphId < r.first) {
                    break;
                }
                range = r;
            }
            if (range != null) {
                FontDictEntry entry = entriesByGid.get(range.fd);
                if (entry == null) {
                    entry = new FontDictEntry(range.fd);
                    entriesByGid.put(range.fd, entry);
                }
                return entry;
            }
        }
        if (format instanceof FdSelectArray) {
            int fd = ((FdSelectArray) format).values.get(glyphId);
            FontDictEntry entry = entriesByGid.get(fd);
            if (entry == null) {
                entry = new FontDictEntry(fd);
                entriesByGid.put(fd, entry);
            }
            return entry;
        }
        // Reached when format is unset or no range starts at or below the glyph.
        return null;
    }
}
