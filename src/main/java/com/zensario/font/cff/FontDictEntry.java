/*
 * Represents one font DICT used by a subset: its number in the source font (stored as glyphId),
 * the dense index assigned by FdSelect.build, and its parsed Private DICT. Entries sort by that
 * source number.
 */
package com.zensario.font.cff;

final class FontDictEntry implements Comparable {

    private final int glyphId;
    private int index;
    private CffPrivateDict privateDict;

    FontDictEntry(int glyphId) {
        this.glyphId = glyphId;
    }

    final int getGlyphId() {
        return glyphId;
    }

    final int getIndex() {
        return index;
    }

    final void setIndex(int index) {
        this.index = index;
    }

    public final CffPrivateDict getPrivateDict() {
        return privateDict;
    }

    public final void setPrivateDict(CffPrivateDict privateDict) {
        this.privateDict = privateDict;
    }

    @Override
    public final int compareTo(Object o) {
        FontDictEntry entry = (FontDictEntry) o;
        return (glyphId - entry.glyphId);
    }
}
