/*
 * Handles the font DICT INDEX of a subset and the Private DICTs its entries point to. setFontDicts
 * must be called first with the entries chosen by FdSelect. readPrivateDicts then loads each
 * referenced Private DICT from the file, setPrivateDictOffset rewrites the Private operands for
 * the new layout, and writeSubset emits an INDEX holding only the chosen font DICTs, in list
 * order. Changes go into the cached CffFont objects of the INDEX, so they appear in what
 * writeSubset writes.
 */
package com.zensario.font.cff;

import com.zensario.font.TrueTypeFont;
import com.zensario.font.table.TableTag;
import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class PrivateDictTable {

    private final CffIndex index;
    private final TrueTypeFont tables;
    private List<FontDictEntry> fontDicts;

    PrivateDictTable(CffIndex index, TrueTypeFont tables) {
        this.index = index;
        this.tables = tables;
    }

    final void setFontDicts(List<FontDictEntry> fontDicts) {
        this.fontDicts = fontDicts;
    }

    final List<CffPrivateDict> readPrivateDicts() throws IOException {
        List<CffPrivateDict> list = new ArrayList<>();
        RandomAccessStream stream = tables.getReader();
        for (final FontDictEntry fontDict : fontDicts) {
            // The entry's glyphId is the font DICT number, used here as the INDEX entry number.
            CffFont font = index.getCachedEntry(fontDict.getGlyphId());
            Dict dict = font.findEntry("Private");
            if (dict != null) {
                // The Private entry carries the size first and then the offset, counted from the
                // start of the CFF table.
                int privDictSize = dict.getOperand(0);
                int privDictOffset = dict.getOperand(1);
                if (privDictSize < 0 || privDictOffset < 0) {
                    throw new IOException("Invalid Private DICT size or offset");
                }
                int privDictPos = tables.getTableRecord(TableTag.CFF).getOffset() + privDictOffset;
                // A negative sum, such as one caused by int overflow, is rejected before seeking.
                if (privDictPos < 0) {
                    throw new IOException("Invalid Private DICT offset");
                }
                stream.seek(privDictPos);
                byte[] privData = readBlock(stream, privDictSize);
                CffPrivateDict privateDict = new CffPrivateDict(tables, privData, privDictPos);
                fontDict.setPrivateDict(privateDict);
                list.add(privateDict);
            }
        }
        return list;
    }

    // Reads in chunks so that memory grows only with the data actually present
    private static byte[] readBlock(RandomAccessStream stream, int length) throws IOException {
        // Uses the same chunking as IndexReader.readBlock; a size of 0 gives an empty Private DICT
        // buffer.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            stream.readFully(chunk);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    final int getPrivateDictSize(FontDictEntry fontDict) {
        CffFont font = index.getCachedEntry(fontDict.getGlyphId());
        Dict dict = font.findEntry("Private");
        if (dict != null) {
            // Returns the second operand, the value readPrivateDicts treats as the offset, or 0
            // when no Private entry exists.
            return dict.getOperand(1);
        }
        return 0;
    }

    final int setPrivateDictOffset(FontDictEntry fontDict, int privDictPos) {
        CffFont font = index.getCachedEntry(fontDict.getGlyphId());
        Dict dict = font.findEntry("Private");
        if (dict != null) {
            // Requires readPrivateDicts to have attached a Private DICT to this entry.
            CffPrivateDict privateDict = fontDict.getPrivateDict();
            CffFont privFont = privateDict.getIndex();
            Dict subrs = privFont.findEntry("Subrs");
            if (subrs != null) {
                // Adjusts the size by the difference between the encoded widths of
                // privFont.getLength() and the current Subrs operand; for example, 100 (1 byte)
                // against 200 (2 bytes) adds 1.
                dict.setFirstOperand(dict.getOperand(0) + (Dict.encodedSize(privFont.getLength()) - Dict.encodedSize(subrs.getOperand(0))));
            }
            dict.setSecondOperand(privDictPos);
        }
        // The return value is always 0.
        return 0;
    }

    final void writeSubset(ByteArrayOutputStream out) throws IOException {
        List<Integer> glyphIndices = new ArrayList<>();
        for (FontDictEntry fontDict : fontDicts) {
            glyphIndices.add(fontDict.getGlyphId());
        }
        IndexWriter writer = new IndexWriter(glyphIndices);
        writer.writeSubsetIndex(index, out);
    }

    final int getSize() {
        // Counts 2 count bytes, 1 offset-size byte and one byte for each of the n+1 offsets, plus
        // each entry's length; three entries of 20 bytes give 3 + 4 + 60 = 67.
        int total = 3 + (fontDicts.size() + 1);
        for (FontDictEntry fontDict : fontDicts) {
            CffFont font = index.getCachedEntry(fontDict.getGlyphId());
            total += font.getLength();
        }
        return total;
    }
}
