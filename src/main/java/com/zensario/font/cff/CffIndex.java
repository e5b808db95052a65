/*
 * Holds one parsed CFF INDEX: its entry count, the offset of each entry into a copied data array,
 * the header's offset size and the byte range the INDEX spans in the source stream. IndexReader
 * fills it through the setters. After that, getEntryBytes and getCachedEntry slice entries out of
 * the data array, and getCachedEntry parses each slice only once into a CffFont kept per entry
 * number.
 */
package com.zensario.font.cff;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class CffIndex {

    private final int count;
    /**
     * Holds one more offset than there are entries, so entry i spans offsets[i] up to
     * offsets[i+1].
     */
    private final int[] offsets;
    private int offSize;
    private long startOffset;
    private long endOffset;
    private byte[] data;
    private final Map<Integer, CffFont> cache = new HashMap<>();

    public CffIndex(int count) {
        this.count = count;
        this.offsets = new int[count + 1];
    }

    public final int getCount() {
        return count;
    }

    public final int getOffSize() {
        return offSize;
    }

    public final void setOffSize(int offSize) {
        this.offSize = offSize;
    }

    public final long getStartOffset() {
        return startOffset;
    }

    public final void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public final long getEndOffset() {
        return endOffset;
    }

    public final void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public final int getOffset(int offset) {
        return offsets[offset];
    }

    // Stored offsets are made zero-based relative to the data array
    public final void setOffset(int index, int value) {
        offsets[index] = value - 1;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final byte[] getEntryBytes(int num) {
        return Arrays.copyOfRange(data, offsets[num], offsets[num + 1]);
    }

    public final CffFont getCachedEntry(int num) {
        CffFont font = cache.get(num);
        if (font == null) {
            // Parsed only on the first request; later calls return the same CffFont object, so
            // changes made to it are seen by every later reader and writer.
            byte[] entryData = Arrays.copyOfRange(data, offsets[num], offsets[num + 1]);
            font = new CffFont(entryData);
            cache.put(num, font);
        }
        return font;
    }
}
