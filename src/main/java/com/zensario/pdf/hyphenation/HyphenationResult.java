package com.zensario.pdf.hyphenation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hyphenation outcome, keeping only odd-valued points; positions are 1-based letter indexes, so
 * position p splits before character p-1.
 */
public final class HyphenationResult {

  private final String word;
  /** Set of hyphenation positions, indicating where a hyphen is acceptable */
  private final int[] hyphenPositions;

  HyphenationResult(String word, Map<Integer, HyphenPoint> points) {
    this.word = word;
    Map<Integer, HyphenPoint> pointsMap = points;
    List<Integer> pointsList = new ArrayList<>();
    for (Map.Entry<Integer, HyphenPoint> e : pointsMap.entrySet()) {
      // Key 1 is dropped so no break is placed at the very start of the word.
      if (e.getKey() == 1) continue;
      HyphenPoint p = e.getValue();
      if ((p.value & 1) == 1) pointsList.add(e.getKey());
    }
    hyphenPositions = new int[pointsList.size()];
    // The order comes from HashMap iteration, so index n in prefix or suffix is not guaranteed to
    // be ascending.
    for (int i = 0; i < hyphenPositions.length; i++) {
      hyphenPositions[i] = pointsList.get(i);
    }
  }

  /**
   * @return The number of positions where the word can be hyphenated.
   */
  public final int positionCount() {
    return hyphenPositions.length;
  }

  /**
   * For a given hyphenation position <i>n</i>, get the prefix of the word up to that position.
   */
  public final String prefix(int n) {
    int position = positionAt(n);
    if (position < 0) return "";
    else return word.substring(0, position);
  }

  /**
   * For a given hyphenation position <i>n</i>, get the suffix of the word beginning from that
   * position.
   */
  public final String suffix(int n) {
    int position = positionAt(n);
    if (position < 0) return "";
    else return word.substring(position);
  }

  /** Get an indexed position */
  private int positionAt(int n) {
    // An out-of-range n gives -1, which prefix and suffix turn into an empty string.
    if (hyphenPositions.length > n) return hyphenPositions[n] - 1;
    else return -1;
  }

  /**
   * Return the word with a hyphen inserted at each hyphenation position
   */
  @Override
  public final String toString() {
    if (hyphenPositions == null || hyphenPositions.length == 0) return word;
    boolean seenLetter = false;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      int pos = i + 1;
      boolean hasPosition = false;
      for (int p : hyphenPositions) {
        if (p == pos) {
          hasPosition = true;
          break;
        }
      }
      if (hasPosition && seenLetter) b.append('-');
      b.append(c);
      // hyphens are only inserted once a known character has been seen
      if (!seenLetter && CharacterSet.isKnownCharacter(c)) {
        seenLetter = true;
      }
    }
    return b.toString();
  }
}
