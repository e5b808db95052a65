/*
 * Parses a byte array into Dict entries by calling DictParser until no bytes remain. toBytes
 * re-encodes those entries in the same order. getLength keeps the input's byte count, so it can
 * differ from the re-encoded length once an operand changes. A truncated input surfaces as
 * EOFException from ByteReader and is rethrown unchecked.
 */
package com.zensario.font.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CffFont {

  private final int length;
  private final List<Dict> entries = new ArrayList<>();

  public CffFont(byte[] input) {
    this.length = input.length;
    try {
      ByteReader reader = new ByteReader(input);
      DictParser dictParser = new DictParser();
      while (reader.hasRemaining()) {
        Dict result = dictParser.parseDict(reader);
        entries.add(result);
      }

    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public final byte[] toBytes() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Dict e : entries) {
      e.writeTo(out);
    }
    return out.toByteArray();
  }

  public final int getLength() {
    return length;
  }

  /**
   * Returns the first entry whose operator matches, or null if none does.
   */
  public final Dict findEntry(String operatorName) {
    for (Dict entry : entries) {
      if (entry.matchesOperator(operatorName)) {
        return entry;
      }
    }
    return null;
  }

  public final List<Dict> getEntries() {
    return entries;
  }

  @Override
  public final String toString() {
    return entries.toString();
  }
}
