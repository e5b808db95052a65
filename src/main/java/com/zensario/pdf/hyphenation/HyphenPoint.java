package com.zensario.pdf.hyphenation;

/**
 * A weighted hyphenation point of a pattern: its position in the word and its weight (an odd
 * weight allows a break there, an even one forbids it).
 */
final class HyphenPoint {

  final int position;
  final int value;

  /**
   * Values are kept as given; the position counts within the word the pattern is applied to.
   */
  HyphenPoint(int position, int value) {
    this.position = position;
    this.value = value;
  }
}
