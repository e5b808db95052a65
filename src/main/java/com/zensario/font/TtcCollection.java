package com.zensario.font;

import com.zensario.util.FileIoUtils;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The fonts of a TrueType collection with their offsets. */
public final class TtcCollection {

  static final TtcCollection EMPTY = new TtcCollection(new long[]{});

  private final long[] offsets;
  private final List<FontFace> tables = new ArrayList<>();

  TtcCollection(long[] offsets) {
    this.offsets = offsets;
  }

  final void addTable(FontReader tableFile) {
    FontFace table = tableFile.getFace();
    table.setCollectionFont(this);
    tables.add(table);
  }

  final FontReader openTable(FontFace table) {
    long offset = offsets[tables.indexOf(table)];
    RandomAccessStream stream = new RandomAccessStream(table.getFile());
    try {
      stream.seek(offset);
      return new FontReader(stream);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    } finally {
      FileIoUtils.closeQuietly(stream);
    }
  }

  final List<FontFace> getTables() {
    return tables;
  }

}
