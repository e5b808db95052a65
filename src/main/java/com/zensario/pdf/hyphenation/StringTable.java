/*
 * Shared, synchronized table that maps strings to int indexes; index 0 is reserved, so lookup(0)
 * returns null for "no digits".
 */
package com.zensario.pdf.hyphenation;

import java.util.ArrayList;
import java.util.List;

final class StringTable {

  private static List<String> table;

  static {
    table = new ArrayList<>();
    table.add("");
  }

  static int intern(String key) {
    synchronized (table) {
      // Linear search, so interning the same string again returns its first index.
      int i = table.indexOf(key);
      if (i == -1) {
        table.add(key);
        i = table.size() - 1;
      }
      return i;
    }
  }

  static String lookup(int key) {
    if (key == 0) return null;
    return table.get(key);
  }
}
