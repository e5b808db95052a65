/*
 * Reads a CFF font table. parse walks past the header and the first INDEX structures, remembering
 * where each one starts. It then uses entry 0 of one INDEX to find the CharStrings and charset
 * offsets, builds a char-code-to-glyph map and rewrites the order of the font's glyphs. It also
 * records FDSelect and FDArray offsets when they are present. The read methods later seek the
 * shared reader to a remembered offset and decode there, so they depend on parse having run
 * through Table.load, and they move the reader's position.
 */
package com.zensario.font.table;

import com.zensario.font.cff.CffFont;
import com.zensario.font.cff.CounterList;
import com.zensario.font.cff.CffIndex;
import com.zensario.font.cff.Dict;
import com.zensario.font.cff.FdSelect;
import com.zensario.font.cff.HintList;
import com.zensario.font.cff.IndexReader;
import com.zensario.font.GlyphMetrics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class CffTable extends Table {

    /**
     * Absolute stream positions filled in by parse. The first four come from the reader position
     * while walking INDEXes, and the last three from dict operands added to the table's offset.
     * FDSelect and FDArray stay 0 when the dict lacks them.
     */
    private long topDictOffset;
    private long stringIndexOffset;
    private long globalSubrsOffset;
    private long privateDictOffset;
    private long charStringsOffset;
    private long fdSelectOffset;
    private long fdArrayOffset;

    private int glyphCount;

    /**
     * Filled from the charset: each decoded code maps to the running index of its entry, and a
     * code seen twice keeps the later index.
     */
    private final Map<Integer, Integer> glyphIdByCharCode = new HashMap<Integer, Integer>();

    public CffTable() {
        super(TableTag.CFF);
    }

    public final CffIndex readTopDict() throws IOException {

        reader.seek(topDictOffset);
        return new IndexReader().readIndex(reader);
    }

    public final CffIndex readStringIndex() throws IOException {

        reader.seek(stringIndexOffset);
        return new IndexReader().readIndex(reader);
    }

    public final CffIndex readGlobalSubrs() throws IOException {

        reader.seek(globalSubrsOffset);
        return new IndexReader().readIndex(reader);
    }

    public final CffIndex readPrivateDict() throws IOException {

        reader.seek(privateDictOffset);
        return new IndexReader().readIndex(reader);
    }

    public final CffIndex readCharStrings() throws IOException {

        reader.seek(charStringsOffset);
        return new IndexReader().readIndex(reader);
    }

    /**
     * glyphCount comes from parse, so this gives meaningful input to FdSelect.read only after
     * parse has read CharStrings.
     */
    public final FdSelect readFdSelect() throws IOException {

        reader.seek(fdSelectOffset);
        
        FdSelect select = new FdSelect(this);
        select.read(reader, glyphCount);
        
        return select;
    }

    public final CffIndex readFdArray() throws IOException {

        reader.seek(fdArrayOffset);
        return new IndexReader().readIndex(reader);
    }

    public final int getGlyphId(int charCode) {

        // The map value is unboxed directly, so the code must be one that the charset parsing
        // recorded.
        return glyphIdByCharCode.get(charCode);
    }

    @Override
    protected final void parse() throws IOException {

        reader.skip(4); // skip header

        topDictOffset = reader.getPosition();
        skipIndex(); // name

        stringIndexOffset = reader.getPosition();

        CffTable self = this;

        // Entry 0 of the INDEX read here supplies the CharStrings, charset, FDSelect and FDArray
        // operands below; reading it leaves the reader at the next INDEX.
        CffIndex topDict = new IndexReader().readIndex(self.reader);

        globalSubrsOffset = reader.getPosition();
        skipIndex();

        privateDictOffset = reader.getPosition();
        skipIndex();

        CffFont topFont = topDict.getCachedEntry(0);

        // Dict operands are offsets from the table start, so the table's absolute offset is added
        // before seeking.
        charStringsOffset = record.getOffset() + topFont.findEntry("CharStrings").getOperand(0);
        reader.seek(charStringsOffset);

        // The first unsigned short at CharStrings is the INDEX count, taken as the glyph count.
        glyphCount = reader.readUnsignedShort();
        final int charCount = glyphCount;

        int offset = topFont.findEntry("charset").getOperand(0);
        reader.seek(record.getOffset() + offset);

        int format = reader.readUnsignedByte();

        if (format == 0) {

            final Map<Integer, Integer> map = new HashMap<Integer, Integer>();

            // Format 0 holds one 16-bit value per entry for charCount - 1 entries. For example, a
            // value of 5 at i = 2 records 2→4 in map and 4→2 in glyphIdByCharCode.
            for (int i = 0; i < charCount - 1; i++) {

                final int code = reader.readUnsignedShort() - 1;

                map.put(i, code);

                glyphIdByCharCode.put(code, i);
            }
            for (GlyphMetrics glyph : self.font.getGlyphs()) {

                Integer charCode = map.get(glyph.order);

                if (charCode != null) glyph.order = charCode;
            }
        } else if (format == 1) {

            final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
            int glyphID = 0;

            final HintList ranges = new HintList();

            int remain;

            // Each range is a 16-bit first value plus an 8-bit count of extra entries, so it
            // covers remain + 1 entries and i steps by that amount. For example, first = 10 and
            // remain = 2 give codes 9, 10 and 11 for the next three glyphID values.
            for (int i = 0; i < charCount - 1; i += remain + 1) {

                final int first = reader.readUnsignedShort();
                remain = reader.readUnsignedByte();

                ranges.addPair(first, remain);

                for (int j = 0; j <= remain; j++) {

                    int code = first + j - 1;

                    map.put(glyphID, code);

                    glyphIdByCharCode.put(code, glyphID++);
                }
            }
            for (GlyphMetrics glyph : self.font.getGlyphs()) {

                Integer charCode = map.get(glyph.order);

                if (charCode != null) glyph.order = charCode;
            }
        } else if (format == 2) {

            final Map<Integer, Integer> map = new HashMap<Integer, Integer>();
            int glyphID = 0;

            final CounterList ranges = new CounterList();

            int remain;

            for (int i = 0; i < charCount - 1; i += remain + 1) {

                final int first = reader.readUnsignedShort();
                remain = reader.readUnsignedShort();

                ranges.addPair(first, remain);

                for (int j = 0; j <= remain; j++) {

                    final int code = first + j - 1;

                    map.put(glyphID, code);

                    glyphIdByCharCode.put(code, glyphID++);
                }
            }
            for (GlyphMetrics glyph : self.font.getGlyphs()) {

                Integer charCode = map.get(glyph.order);

                if (charCode != null) glyph.order = charCode;
            }

        } else {

            System.out.println("unsupported cff charsets format(" + format + ")");
        }

        Dict dict = topDict.getCachedEntry(0).findEntry("FDSelect");

        // FDArray is looked up only when FDSelect exists, so a dict holding only FDArray leaves
        // fdArrayOffset at 0.
        if (dict != null) {

            fdSelectOffset = record.getOffset() + dict.getOperand(0);

            dict = topDict.getCachedEntry(0).findEntry("FDArray");

            if (dict != null) {

                fdArrayOffset = record.getOffset() + dict.getOperand(0);
            }
        }
    }

    private void skipIndex() throws IOException {

        // An INDEX is a count, then, if nonzero, an offset size, count + 1 offsets and the data; a
        // zero count means only these two bytes.
        int count = reader.readUnsignedShort();

        if (count == 0) return;

        byte offsetSize = reader.readByte();

        int offset0 = reader.readOffset(offsetSize);

        // Skips the middle offsets so the last can be read. For example, count 3 with 1-byte
        // offsets reads offset 0, skips 2 bytes, reads offset 3, then skips offset3 - offset0 data
        // bytes.
        reader.skip(offsetSize * (count - 1));

        int offset1 = reader.readOffset(offsetSize);

        reader.skip(offset1 - offset0);
    }
}
