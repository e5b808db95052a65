/*
 * Rewrites JSON text so that the member names of its outermost object are quoted, for JsonParser's
 * retry. A character scan switches between modes: Start between members, Name while copying a name
 * up to its colon, Value while copying a value and counting nested brackets, and String inside
 * quoted values, so that commas there are ignored. Text before the first brace is dropped, and a
 * closing brace seen in Start ends the output.
 */
package com.zensario.json;

import org.apache.commons.lang3.StringUtils;

final class ObjectNameSyntaxErrorResolver {

  public static String resolve(final String json) {
    if (StringUtils.isBlank(json)) {
      return json;
    }

    StringBuilder sb = new StringBuilder();
    Mode mode = null;
    int depth = 0;
    int jsonLen = json.length();
    for (int i = 0; i < jsonLen; i++) {
      char ch = json.charAt(i);
      if (mode == null) {

        if (ch == '{') {
          mode = Mode.Start;
          sb.append(ch);
        }
        continue;
      }

      if (mode == Mode.Start) {
        if (ch == '}') {
          sb.append(ch);
          break;
        }
        if (ch == ',' || Character.isWhitespace(ch)) {
          sb.append(ch);
          continue;
        }

        mode = Mode.Name;
        if (ch != '"') {
          sb.append('"');
        }
        sb.append(ch);
        continue;
      }

      if (mode == Mode.Name) {
        if (ch == ':') {
          // A closing quote is added only when the character before the colon is not already one;
          // for example {a:1, "b":2} becomes {"a":1, "b":2}.
          if (json.charAt(i - 1) != '"') {
            sb.append('"');
          }
          mode = Mode.Value;
        }
        sb.append(ch);
        continue;
      }

      if (mode == Mode.Value) {
        if (ch == '"') {
          mode = Mode.String;
        } else if (ch == '[' || ch == '{') {
          depth++;
        } else if ((ch == ']' || ch == '}') && depth > 0) {
          depth--;
        } else if (ch == ',' && depth == 0) {
          mode = Mode.Start;
        }
        sb.append(ch);
        continue;
      }

      if (mode == Mode.String) {
        // A backslash inside a string value is copied together with the character it escapes.
        if (ch == '\\' && i + 1 < jsonLen) {
          sb.append(ch).append(json.charAt(++i));
          continue;
        }
        if (ch == '"') {
          mode = depth > 0 ? Mode.Value : Mode.Start;
        }
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  enum Mode {
    Start, Name, Value, String, End
  }

}
