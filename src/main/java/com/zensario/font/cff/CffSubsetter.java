/*
 * Builds a subset CFF table in two passes. The first pass measures each section in output order
 * and records where the charset, CharStrings, FDSelect, FDArray and private dicts will start.
 * Those offsets are written into the top dict and the FD array. The second pass writes the
 * sections in the same order, padding with zero bytes when the stream is behind a recorded offset.
 * A section whose size() disagrees with what it writes shifts every later section.
 */
package com.zensario.font.cff;

import com.zensario.font.TrueTypeFont;
import com.zensario.font.table.CffTable;
import com.zensario.font.table.TableTag;
import com.zensario.util.RandomAccessStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

public final class CffSubsetter {

  private final TrueTypeFont font;
  private final RandomAccessStream input;

  public CffSubsetter(TrueTypeFont font) {
    this.font = font;
    this.input = font.getReader();
  }

  public final byte[] subset(Collection<Integer> glyphIds) throws IOException {
    CffTable cffTable = (CffTable) font.getTable(TableTag.CFF);

    OffsetField majorAndMinor = new OffsetField(input, font.getTableRecord(TableTag.CFF).getOffset());
    CharStringsData charStrings = new CharStringsData(input, cffTable.readTopDict());

    // Running output position. It counts 4 bytes ahead of the first section and a fixed 20 bytes
    // before the charset; the write pass pads up to the positions recorded here.
    int currentPos = 0;

    currentPos += 4;
    currentPos += charStrings.getLength();

    CffTopDictSection topDict = new CffTopDictSection(cffTable.readStringIndex());
    currentPos += topDict.size();

    CffGlobalSubrIndex globalSubr = new CffGlobalSubrIndex(input, cffTable.readGlobalSubrs());
    currentPos += globalSubr.getLength();

    GlobalSubrs subrs = new GlobalSubrs(input, cffTable.readPrivateDict());
    currentPos += subrs.getLength();

    currentPos += 20;

    int charsetOffset = currentPos;

    CffCharset charset = new CffCharset(glyphIds);
    currentPos += charset.size();

    int charStringsOffset = currentPos;

    CffGlyphIndex charStringsIndex = new CffGlyphIndex(cffTable, glyphIds);
    currentPos += charStringsIndex.size();

    int fdSelectOffset = currentPos;

    FdSelect fdSelect = cffTable.readFdSelect();
    // FDSelect is rebuilt for the requested glyphs before its size is taken. Its sorted entries
    // then decide which font dicts go into the FD array.
    fdSelect.build(glyphIds);
    currentPos += fdSelect.getEncodedSize();

    int fdArrayOffset = currentPos;

    PrivateDictTable privateDictTable = new PrivateDictTable(cffTable.readFdArray(), font);
    privateDictTable.setFontDicts(fdSelect.getSortedEntries());
    currentPos += privateDictTable.getSize();

    int privateDictBlockOffset = currentPos;

    // Offsets are patched once the layout is final, and before the top dict is written.
    topDict.setOperandOffset("charset", charsetOffset);
    topDict.setOperandOffset("CharStrings", charStringsOffset);
    topDict.setOperandOffset("FDSelect", fdSelectOffset);
    topDict.setOperandOffset("FDArray", fdArrayOffset);

    // Private dicts are laid out back to back from privateDictBlockOffset in sorted entry order,
    // skipping entries without one. Example: a block at 900 with dicts of 40 and 60 bytes places
    // them at 900 and 940.
    int privateDictSubsetPos = 0;
    privateDictTable.readPrivateDicts();
    for (FontDictEntry fontDict : fdSelect.getSortedEntries()) {
      CffPrivateDict privDict = fontDict.getPrivateDict();
      if (privDict == null) {
        continue;
      }
      privateDictTable.setPrivateDictOffset(fontDict, privateDictBlockOffset + privateDictSubsetPos);
      privateDictSubsetPos += privDict.size();
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    majorAndMinor.writeOffset(out);
    charStrings.writeData(out);
    topDict.writeTo(out);
    globalSubr.writeData(out);
    subrs.writeData(out);

    // Zero padding brings the stream up to the precomputed charset offset; a negative difference
    // writes nothing.
    int charsetPadding = charsetOffset - out.size();
    for (int i = 0; i < charsetPadding; i++) {
      out.write(0);
    }

    charset.writeTo(out);
    charStringsIndex.writeTo(out);
    fdSelect.write(out);
    privateDictTable.writeSubset(out);

    int privateDictsPadding = privateDictBlockOffset - out.size();
    for (int i = 0; i < privateDictsPadding; i++) {
      out.write(0);
    }

    // Writes the private dicts in the same sorted order, with the same null skips, used when their
    // offsets were assigned.
    for (FontDictEntry fontDict : fdSelect.getSortedEntries()) {
      CffPrivateDict privDict = fontDict.getPrivateDict();
      if (privDict == null) {
        continue;
      }

      int privatePadSize = privateDictTable.getPrivateDictSize(fontDict) - out.size();
      for (int i = 0; i < privatePadSize; i++) {
        out.write(0);
      }

      privDict.writeTo(out);
    }

    return out.toByteArray();
  }

}
