/*
 * Reads UTF-8 CSV one row per readRow call and returns null once the input is used up. Rows end at
 * '\n', and any '\r' is kept in the field text. Quoted fields may hold commas and newlines, and a
 * doubled quote inside them is a literal quote. IO errors pass through unchecked via SneakyThrows,
 * and open wraps a missing file in a RuntimeException.
 */
package com.zensario.base.tool.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public final class CsvReader implements Closeable {

  private final Reader reader;

  public static CsvReader open(File f) {
    try {
      return new CsvReader(new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Set to false at end of input, so later calls return null without reading.
   */
  private boolean hasMore = true;

  private CsvReader(Reader reader) {
    this.reader = reader;
  }

  @SneakyThrows
  public final String[] readRow() {
    if (!hasMore) {
      return null;
    }
    List<String> list = new ArrayList<String>();
    StringBuilder sb = new StringBuilder(128);
    boolean quoted = false;
    for (;;) {
      int nc = reader.read();
      // At end of input, a pending field or any earlier fields form the last row. So "a,b" with no
      // trailing newline gives ["a","b"], while input ending in "\n" makes the next call return
      // null.
      if (nc == -1) {
        hasMore = false;
        if (sb.length() > 0 || !list.isEmpty()) {
          list.add(sb.toString());
        }
        if (list.isEmpty()) {
          return null;
        }
        return list.toArray(new String[0]);
      }
      char c = Character.toChars(nc)[0];
      if (c == '"') {
        // A quote looks one char ahead: "" inside a quoted field is a literal quote, otherwise it
        // opens or closes a field.
        int next = reader.read();
        // A quote as the very last char ends the row, and the open field is added only when it is
        // quoted.
        if (next == -1) {
          hasMore = false;
          if (quoted) {
            list.add(sb.toString());
          }
          return list.toArray(new String[0]);
        }
        char c1 = Character.toChars(next)[0];
        // With "",x the third char is the ',' and the row gets an empty field. With """a""" the
        // third quote opens a field that starts with a literal quote, and the result is "a" with
        // its quotes.
        if (c1 == '"' && !quoted) { // Empty quoted field, unless a third quote starts a literal one
          int n2 = reader.read();
          if (n2 == '"') {
            sb.append('"');
            quoted = true;
            continue;
          }
          list.add(sb.toString());
          if (n2 == -1) {
            hasMore = false;
            return list.toArray(new String[0]);
          }
          if (n2 == '\n') {
            return list.toArray(new String[0]);
          }
          sb = new StringBuilder(128);
          continue;
        }
        if (c1 == '"') {            // Doubled quote is a literal quote
          sb.append('"');
          continue;
        }
        // The char after the closing quote is used up as the separator. A '\n' ends the row, and
        // any other char starts the next field.
        if (quoted) {               // Closing quote, the following char ends the field
          list.add(sb.toString());
          if (c1 == '\n') {
            return list.toArray(new String[0]);
          }
          sb = new StringBuilder(128);
          quoted = false;
          continue;
        }
        // The char after the opening quote is the first char of the quoted content, even when it
        // is a comma.
        sb.append(c1);              // Opening quote
        quoted = true;
        continue;
      }
      if (c == ',' && !quoted) {
        list.add(sb.toString());
        sb = new StringBuilder(128);
        continue;
      }
      // Inside quotes a newline is field text; outside them it ends the row.
      if (c == '\n') {
        if (quoted) {
          sb.append(c);
          continue;
        }
        list.add(sb.toString());
        return list.toArray(new String[0]);
      }
      sb.append(c);
    }
  }

  @SneakyThrows
  @Override
  public final void close() {
    reader.close();
  }
}
