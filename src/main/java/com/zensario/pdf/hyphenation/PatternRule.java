/*
 * An exception word written with hyphens, such as "hy-phen-ation". It matches text by its
 * hyphen-free letters and returns the hyphen positions written into it.
 */
package com.zensario.pdf.hyphenation;

import java.util.HashMap;
import java.util.Map;

final class PatternRule {

  private final String pattern;
  private final String letters;

  PatternRule(String pattern) {
    this.pattern = pattern;
    this.letters = stripHyphens(pattern);
  }

  final boolean matches(String text) {
    // Besides an exact match, the letters may occur inside the text if they end it or are followed
    // by a character CharacterSet does not know.
    if (text.equals(letters)) {
      return true;
    }
    else if (text.contains(letters)) {
      int indexAfterLetters = text.indexOf(letters) + letters.length();
      if (indexAfterLetters == text.length() || !CharacterSet.isKnownCharacter(text.charAt(indexAfterLetters))) {
        return true;
      }
    }
    return false;
  }

  final HyphenationResult hyphenate(String text) {
    String patternWithHyphens = text.replaceAll(letters, pattern);
    Map<Integer, HyphenPoint> points = new HashMap<>();
    for (int i = 0; i < patternWithHyphens.length(); i++) {
      if ('-' == patternWithHyphens.charAt(i)) {
        // Subtracting the hyphens already seen gives the 1-based position in the bare word:
        // "hy-phen-ation" yields 3 and 7, which HyphenationResult turns into the splits "hy" and
        // "hyphen".
        int pos = i + 1 - points.size();
        points.put(pos, new HyphenPoint(pos, 1));
      }
    }
    return new HyphenationResult(stripHyphens(patternWithHyphens), points);
  }

  private static String stripHyphens(String s) {
    return s.replace("-", "");
  }
}
