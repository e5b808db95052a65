/*
 * Writes rows as UTF-8 CSV, each ending in '\n'. Quotes in a field are doubled, and the field is
 * wrapped in quotes when it holds a quote, comma, '\n' or '\r'. Null fields are written empty.
 * writeResultSet writes every remaining row of a JDBC result set, optionally after a row of column
 * names, and IO errors pass through unchecked.
 */
package com.zensario.base.tool.csv;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public final class CsvWriter implements Closeable {

  private final Writer writer;

  public static CsvWriter open(File f) {
    // Truncates an existing file rather than appending to it.
    return openFile(f, false);
  }

  public static CsvWriter openFile(File f, boolean append) {
    try {
      return new CsvWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, append), StandardCharsets.UTF_8)));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  private CsvWriter(Writer writer) {
    this.writer = writer;
  }

  @SneakyThrows
  public final void writeResultSet(ResultSet rs, boolean headers) {
    if (headers) {
      List<String> headerList = new ArrayList<String>();
      ResultSetMetaData meta = rs.getMetaData();
      // JDBC columns are 1-based, hence column + 1.
      for (int column = 0; column < meta.getColumnCount(); column++) {
        headerList.add(meta.getColumnName(column + 1));
      }
      writeRow(headerList.toArray(new String[headerList.size()]));
    }
    while (rs.next()) {
      List<String> row = new ArrayList<String>();
      ResultSetMetaData meta = rs.getMetaData();
      for (int column = 0; column < meta.getColumnCount(); column++) {
        // A SQL NULL comes back from getString as null and is written as an empty field.
        row.add(rs.getString(column + 1));
      }
      writeRow(row.toArray(new String[row.size()]));
    }
  }

  @SneakyThrows
  public final void writeRow(String[] row) {
    // A null row writes nothing, not even a newline, while an empty array writes just "\n".
    if (row == null) {
      return;
    }
    StringBuilder sb = new StringBuilder(128);
    for (int column = 0; column < row.length; column++) {
      if (column != 0) {
        sb.append(',');
      }
      String d = row[column];
      if (d != null) {
        // Escaping first still leaves any quote visible to needsQuoting. For example, say "hi" is
        // written as "say ""hi""".
        d = escape(d);
        boolean needs = needsQuoting(d);
        if (needs) {
          sb.append('"');
        }
        sb.append(d);
        if (needs) {
          sb.append('"');
        }
      }
    }
    sb.append('\n');
    writer.write(sb.toString());
  }

  private static String escape(String s) {
    return s.replace("\"", "\"\"");
  }

  public final void flush() throws IOException {
    writer.flush();
  }

  @SneakyThrows
  @Override
  public final void close() {
    writer.flush();
    writer.close();
  }

  private static boolean needsQuoting(String s) {
    // An empty string is not quoted, so both "" and null are written as nothing between the
    // commas, and CsvReader reads both back as "".
    return s.indexOf('"') != -1 || s.indexOf(',') != -1 || s.contains("\n") || s.contains("\r");
  }
}
