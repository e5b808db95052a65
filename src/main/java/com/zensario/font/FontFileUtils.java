/*
 * Lists the non-directory files in the configured font directory and decodes UTF-16 surrogate
 * pairs by hand.
 */
package com.zensario.font;

import com.zensario.base.domain.Preference;

import java.io.File;

public final class FontFileUtils {

  public static File[] listFontFiles() {
    // Subdirectories are skipped; File.listFiles gives null when the directory can't be listed.
    return Preference.FONT_DIR.getDirectory().listFiles((child) -> !child.isDirectory());
  }

  public static boolean isSurrogatePairAt(final String string, final int index) {
    // Two chars are needed from index on, so index 4 in a 5-char string is rejected.
    if (index < 0 || index > string.length() - 2) {
      return false;
    }

    // @see Character#isSurrogatePair(char, char);
    final char high = string.charAt(index);
    final boolean ok1 = high >= '\uD800' && high <= '\uDBFF';
    if (!ok1) {
      return false;
    }

    final char low = string.charAt(index + 1);
    return low >= '\uDC00' && low <= '\uDFFF';
  }

  /**
   * Expects isSurrogatePairAt to hold at index, since nothing is checked here. For example, 0xD83D
   * followed by 0xDE00 gives 0xF400 + 0x200 + 0x10000 = 0x1F600.
   */
  public static int codePointAt(final String string, final int index) {
    // @see Character#toCodePoint(char, char)
    return ((string.charAt(index) - 0xD800) << 10) + string.charAt(index + 1) - 0xDC00 + 0x10000;
  }

}
