/*
 * Opens an sfnt font from a random-access stream, reads its table directory and loads a fixed set
 * of table parsers, then answers metric and glyph queries through them. The constructor checks the
 * version tag and records the directory entry of each recognized table. It then loads every
 * parser, passing this object so each can reach the records and the stream. Metric getters convert
 * raw font units to 1/1000 em with toFontUnits.
 */
package com.zensario.font;

import com.zensario.font.table.CffTable;
import com.zensario.font.table.CmapTable;
import com.zensario.font.table.HeadTable;
import com.zensario.font.table.HheaTable;
import com.zensario.font.table.HmtxTable;
import com.zensario.font.table.LocaTable;
import com.zensario.font.table.NameTable;
import com.zensario.font.table.Os2Table;
import com.zensario.font.table.PostTable;
import com.zensario.font.table.Table;
import com.zensario.font.table.TableRecord;
import com.zensario.font.table.TableTag;
import com.zensario.util.AppUtils;
import com.zensario.util.RandomAccessStream;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TrueTypeFont implements Closeable {

  private final RandomAccessStream reader;

  /**
   * Only tags that TableTag recognizes are kept; entries with other tags are skipped.
   */
  private final Map<TableTag, TableRecord> tables = new HashMap<>();

  private final Map<TableTag, Table> tableParsers = new LinkedHashMap<>();

  private boolean isOtto;

  public TrueTypeFont(final RandomAccessStream reader) {
    this.reader = reader;

    try {
      reader.seek(0L);

      // sfnt version: "true" or 0x00010000
      boolean documented = false;
      final int sst = reader.readInt();
      if (sst == 0x74727565 || sst == 0x00010000) {
        documented = true;
      }

      if (!documented) {
        // Rewinds to read the same four bytes again as text, to spot an OTTO-tagged font.
        reader.seek(0L);
        this.isOtto = "OTTO".equals(reader.readString(4));
        documented = this.isOtto;
      }

      if (!documented) {
        // Any other tag rejects the stream before a single table is read.
        throw new IllegalArgumentException("is_not_unsupported_font");
      }

      // numTables follows the version, then six bytes are skipped; each directory entry is a
      // 4-char tag followed by three ints.
      final short numTables = reader.readShort();
      reader.skip(6);

      for (int i = 0; i < numTables; ++i) {
        final String tag = reader.readString(4);
        final TableRecord record = new TableRecord(reader.readInt(), reader.readInt(), reader.readInt());

        final TableTag tableTag = TableTag.getTag(tag);
        if (tableTag != null) {
          this.tables.put(tableTag, record);
        }
      }

      // LinkedHashMap keeps this order, so load runs for the name parser first and the CFF parser
      // last.
      this.tableParsers.put(TableTag.NAME, new NameTable());
      this.tableParsers.put(TableTag.HEAD, new HeadTable());
      this.tableParsers.put(TableTag.HHEA, new HheaTable());
      this.tableParsers.put(TableTag.OS_2, new Os2Table());
      this.tableParsers.put(TableTag.POST, new PostTable());
      this.tableParsers.put(TableTag.HMTX, new HmtxTable());
      this.tableParsers.put(TableTag.LOCA, new LocaTable());
      this.tableParsers.put(TableTag.CMAP, new CmapTable());
      this.tableParsers.put(TableTag.CFF, new CffTable());

      for (final Table table : this.tableParsers.values()) {
        table.load(this);
      }

    } catch (final IOException e) {
      // I/O failures are rethrown as unchecked exceptions.
      throw new RuntimeException(e);
    }
  }

  public final RandomAccessStream getReader() {
    // A cached stream is rewound before it is handed out.
    if (this.reader.isCached()) {
      this.reader.rewind();
    }
    return this.reader;
  }

  public final TableRecord getTableRecord(final TableTag tag) {
    return this.tables.get(tag);
  }

  public final boolean hasGlyph(final int codepoint) {
    return ((CmapTable) this.getTable(TableTag.CMAP)).containsCode(codepoint);
  }

  public final boolean isOtto() {
    return this.isOtto;
  }

  public final Table getTable(final TableTag tag) {
    return this.tableParsers.get(tag);
  }

  public final GlyphMetrics getGlyph(final int codepoint) {
    return ((CmapTable) this.getTable(TableTag.CMAP)).getGlyph(codepoint);
  }

  public final int getFontFlags() {
    final HeadTable head = (HeadTable) this.getTable(TableTag.HEAD);

    // font descriptor flag bits
    int flags = 0;
    // Sets bit value 1 when post marks the font fixed-pitch; 0x20 is then set in every case, and
    // the head checks add the others.
    if (((PostTable) this.getTable(TableTag.POST)).isFixedPitchFlag()) {
      flags = 1;
    }

    flags |= 0x20;

    if (head.hasXLeftsideBearingAtZero()) {
      flags |= 0x40;
    }

    if (head.hasYBaselineAtZero()) {
      flags |= 0x40000;
    }
    return flags;
  }

  public final int getAdvanceWidth(final int codepoint) {
    return ((HmtxTable) this.getTable(TableTag.HMTX)).getAdvanceWidth(codepoint);
  }

  public final FontFace getFace() {
    return ((NameTable) this.getTable(TableTag.NAME)).getNames();
  }

  private int toFontUnits(final int value) {
    // Integer division truncates: 1854 units at 2048 per em gives 905. A unitsPerEm of 0 throws
    // ArithmeticException.
    return value * 1000 / this.getUnitsPerEm();
  }

  public final Collection<GlyphMetrics> getGlyphs() {
    return ((CmapTable) this.getTable(TableTag.CMAP)).getGlyphs();
  }

  public final int getUsWeightClass() {
    return toFontUnits(((Os2Table) this.getTable(TableTag.OS_2)).getTypoAscenderOrWeight());
  }

  public final int getPostItalicAngle() {
    return ((PostTable) this.getTable(TableTag.POST)).getItalicAngle();
  }

  public final int getTypoAscender() {
    return toFontUnits(((Os2Table) this.getTable(TableTag.OS_2)).getTypoAscender());
  }

  public final int getTypoDescender() {
    return toFontUnits(((Os2Table) this.getTable(TableTag.OS_2)).getTypoDescender());
  }

  public final int getUnderlinePosition() {
    return toFontUnits(((PostTable) this.getTable(TableTag.POST)).getUnderlinePosition());
  }

  public final int getCapHeight() {
    return toFontUnits(((Os2Table) this.getTable(TableTag.OS_2)).getCapHeight());
  }

  public final int getUnitsPerEm() {
    return ((HeadTable) this.getTable(TableTag.HEAD)).getUnitsPerEm();
  }

  public final int[] getBoundingBox() {
    // Each entry is converted in place in the array that getBounds returned.
    final int[] box = ((HeadTable) this.getTable(TableTag.HEAD)).getBounds();
    for (int i = 0; i < box.length; i++) {
      box[i] = toFontUnits(box[i]);
    }
    return box;
  }

  public final boolean isShortLocaFormat() {
    return ((HeadTable) this.getTable(TableTag.HEAD)).isShortLocFormat();
  }

  public final int getNumberOfHMetrics() {
    return ((HheaTable) this.getTable(TableTag.HHEA)).getNumberOfHMetrics();
  }

  /** The recommended line gap (hhea lineGap) in 1/1000 em. */
  public final int getLeading() {
    return toFontUnits(((HheaTable) this.getTable(TableTag.HHEA)).getLineGap());
  }

  public final int[] getLocaOffsets() {
    return ((LocaTable) this.getTable(TableTag.LOCA)).getOffsets();
  }

  public final int getGlyfOffset() {
    final TableRecord glyfRecord = this.getTableRecord(TableTag.GLYF);
    // 0 when the font has no glyf table.
    return glyfRecord == null ? 0 : glyfRecord.getOffset();
  }

  public final boolean hasOutlines() {
    // TrueType outlines live in glyf, CFF ones in the CFF table.
    return this.getTableRecord(TableTag.GLYF) != null || this.getTableRecord(TableTag.CFF) != null;
  }

  public final int getGlyfLength() {
    final TableRecord glyfRecord = this.getTableRecord(TableTag.GLYF);
    return glyfRecord == null ? 0 : glyfRecord.getLength();
  }

  @Override
  public final void close() {
    // A cached stream is left open; only an uncached one is closed, with errors ignored.
    if (!this.reader.isCached()) {
      AppUtils.textHelper.closeQuietly(this.reader);
    }
  }

}
