package com.zensario.pdf.hyphenation;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern match carrying one digit per letter slot, from which hyphen points are derived.
 */
final class MatchedPattern {

  private String text;
  private String digits;
  private final String letters;
  private List<HyphenPoint> points;

  /** Create a match from its letters and the digit string describing it. */
  MatchedPattern(String letters, String digits) {
    this.letters = letters;
    this.digits = digits;
  }

  /**
   * Get a List of HyphenPoint instances, one for each non-zero digit of the digit string. Built
   * on first use.
   */
  final List<HyphenPoint> getPoints() {
    if (points == null) {
      points = new ArrayList<>();
      if (digits != null)
        for (int i = 0; i < digits.length(); i++) {
          char c = digits.charAt(i);
          if (c != '0') {
            // c - 49 + 1 is the digit's numeric value; '3' gives 3. The position subtracts the
            // points already added.
            points.add(new HyphenPoint(i - points.size(), c - 49 + 1));
          }
        }
      else throw new NullPointerException();
    }
    return points;
  }

  @Override
  public final String toString() {
    return text;
  }
}
