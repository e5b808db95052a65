/*
 * Lazily loads the bundled characters.txt into a set on the first query, then answers whether a
 * character counts as a letter for hyphenation.
 */
package com.zensario.pdf.hyphenation;

import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

class CharacterSet {

  private static final CharacterSet INSTANCE = new CharacterSet();

  private final Set<Character> characters = new HashSet<>();

  private CharacterSet() {
    super();
  }

  static boolean isKnownCharacter(char c) {
    // An empty set is taken to mean the resource has not been read yet.
    if (INSTANCE.characters.isEmpty()) {
      INSTANCE.initCharacters();
    }
    return INSTANCE.characters.contains(c);
  }

  private void initCharacters() {
    BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                FileOps.getResourceStream(CharacterSet.class, "characters.txt")));
    try {
      String line = reader.readLine();
      while (line != null) {
        for (int i = 0; i < line.length(); i++) {
          // Each character of each line is added; line terminators are not part of what readLine
          // returns, so they are never added.
          characters.add(line.charAt(i));
        }
        line = reader.readLine();
      }
    }
    catch (IOException e) {
      // Read failures become unchecked; the finally block still closes the reader.
      throw new RuntimeException(e);
    }
    finally {
      AppUtils.textHelper.closeQuietly(reader);
    }
  }
}
