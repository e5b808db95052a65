/*
 * Signals a parse failure and carries the error kind, the source text and the character offset
 * where parsing stopped. The message is built on demand and turns that offset into a zero-based
 * line and column.
 */
package com.zensario.json;

public final class JsonParseException extends RuntimeException {

  private static final long serialVersionUID = 1001158109220547783L;

  private final JsonError error;

  private final String json;

  private final int position;

  private final String detail;

  JsonParseException(JsonError error, String json, int position) {
    this(error, json, position, null);
  }

  JsonParseException(JsonError error, String json, int position, String detail) {
    this.error = error;
    this.json = json;
    this.position = position;
    this.detail = detail;
  }

  final JsonError getError() {
    return error;
  }

  @Override
  public final String getMessage() {
    int line = 0;
    int column = 0;

    char lastChar = 0;
    int end = Math.min(position, json.length());
    for (int i = 0; i < end; i++) {
      char ch = json.charAt(i);

      // A lone CR, a lone LF or a CRLF pair each count as one line break; for "{\n  x" at offset 4
      // the result is [1, 2].
      if (ch == '\r') {
        line++;
        column = 0;
      } else if (ch == '\n') {
        if (lastChar != '\r') {
          line++;
          column = 0;
        }
      } else {
        column++;
      }

      lastChar = ch;
    }

    // The message repeats the whole source, then puts the error's toString and the position on the
    // next line.
    StringBuilder sb = new StringBuilder(json);
    sb.append("\n").append(error.toString());
    sb.append("[").append(line).append(", ").append(column).append("]");
    // debug detail information
    if (detail != null) {
      sb.append(" ").append(detail);
    }
    return sb.toString();
  }

  @Override
  public final String toString() {
    return getMessage();
  }

}
