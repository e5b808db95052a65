/*
 * Holds a string value in decoded form and escapes it again when rendering. The parser creates
 * instances with unescape set, so the raw text between the quotes is decoded once. toString
 * returns the decoded value, which the parser uses as a member name.
 */
package com.zensario.json;

final class JsonString extends JsonValue {

  private final String value;

  JsonString(String value) {
    this(value, false);
  }

  JsonString(String value, boolean unescape) {
    this.value = unescape ? unescape(value) : value;
  }

  @Override
  public final String render() {
    StringBuilder b = new StringBuilder();

    b.append('"');

    String text;
    // A null or empty value renders as a pair of quotes with nothing between them.
    if (value != null && !value.isEmpty()) {
      int len = value.length();
      StringBuilder escaped = new StringBuilder(len + 4);

      for (int i = 0; i < len; i += 1) {
        char ch = value.charAt(i);
        switch (ch) {
          case '\\':
          case '"':
          case '/':
            escaped.append('\\');
            escaped.append(ch);
            break;
          case '\b':
            escaped.append("\\b");
            break;
          case '\f':
            escaped.append("\\f");
            break;
          case '\n':
            escaped.append("\\n");
            break;
          case '\r':
            escaped.append("\\r");
            break;
          case '\t':
            escaped.append("\\t");
            break;
          default:
            // Any other character below a space becomes a backslash-u escape with four hex digits;
            // for 0x1f, "000" + "1f" gives "0001f", and its last four characters give 001f.
            if (ch < ' ') {
              // Unicode control character
              String hex = "000" + Integer.toHexString(ch);
              escaped.append("\\u").append(hex.substring(hex.length() - 4));
            } else {
              escaped.append(ch);
            }
            break;
        }
      }

      text = escaped.toString();
    } else {
      text = "";
    }

    b.append(text);

    b.append('"');

    return b.toString();
  }

  /**
   * Reverses the escapes that render writes: each backslash pair becomes its character, and a u
   * followed by four hex digits becomes that code unit, with the index then skipping the digits.
   * Unknown escapes, bad hex digits and a trailing lone backslash are kept as written, and null or
   * empty input gives an empty string.
   */
  private static String unescape(String s) {
    if (s == null || s.isEmpty()) {
      return "";
    }

    int l = s.length();
    StringBuilder b = new StringBuilder(l);
    for (int i = 0; i < l; i += 1) {
      char ch = s.charAt(i);
      if (ch == '\\' && (i + 1) < l) {
        i++;
        char operand = s.charAt(i);
        if (operand == '"') {
          ch = operand;
          b.append(ch);
        } else if (operand == '\\') {
          ch = operand;
          b.append(ch);
        } else if (operand == '/') {
          ch = operand;
          b.append(ch);
        } else if (operand == 'b') {
          ch = '\b';
          b.append(ch);
        } else if (operand == 't') {
          ch = '\t';
          b.append(ch);
        } else if (operand == 'n') {
          ch = '\n';
          b.append(ch);
        } else if (operand == 'f') {
          ch = '\f';
          b.append(ch);
        } else if (operand == 'r') {
          ch = '\r';
          b.append(ch);
        } else if (operand == 'u') {
          try {
            // substring(i - 1, i + 5) spans the backslash, the u and the next four characters;
            // dropping the first two leaves only the hex digits.
            ch = (char) Integer.parseInt(s.substring(i - 1, (i + 5)).substring(2), 16);
            b.append(ch);
            i += 4;
          } catch (NumberFormatException ex) {
            b.append('\\');
            b.append(operand);
          }
        } else {
          b.append('\\');
          b.append(operand);
        }
      } else {
        b.append(ch);
      }
    }

    return b.toString();
  }

  @Override
  public final String toString() {
    return value;
  }

}
