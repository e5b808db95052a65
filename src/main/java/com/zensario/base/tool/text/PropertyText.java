/*
 * Converts between newline-separated key=value text and a JSON array of objects holding "key" and
 * "value" strings, in both directions.
 */
package com.zensario.base.tool.text;

import com.zensario.json.JsonArray;

import org.apache.commons.lang3.StringUtils;

public final class PropertyText {
  // one object with "key" and "value" per non-blank "key=value" line
  public static JsonArray parseProperties(String s) {
    JsonArray array = new JsonArray();

    if (StringUtils.isNotBlank(s)) {
      // Splits on \n only, so a carriage return from CRLF input stays at the end of that line's
      // key or value.
      for (String line : s.split("\n")) {
        if (!StringUtils.isBlank(line)) {

          // Only the first = splits: "a=b=c" gives key "a" and value "b=c", and a line without =
          // becomes a key with an empty value.
          int index = line.indexOf('=');

          array.addObject(object -> {
                object.putString("key", (index >= 0) ? line.substring(0, index) : line);

                object.putString("value", (index >= 0) ? line.substring(index + 1) : "");
              });
        }
      }
    }

    return array;
  }

  public static String formatProperties(JsonArray array) {
    StringBuilder buffer = new StringBuilder();

    array.forEachObject(object -> {
          String key = object.getString("key");

          if (StringUtils.isNotBlank(key)) {
            // Newlines go only between entries, never after the last, and an object with a blank
            // key writes nothing at all.
            if (buffer.length() > 0) {
              buffer.append('\n');
            }
            buffer.append(key).append('=').append(object.getString("value"));
          }
        });
    return buffer.toString();
  }
}
