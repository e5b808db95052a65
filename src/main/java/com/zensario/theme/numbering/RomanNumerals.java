/*
 * Converts a positive number to Roman numerals by taking the largest symbol that fits, using
 * subtractive pairs such as IV, XC and CM; zero or negative input gives an empty string.
 */
package com.zensario.theme.numbering;

public final class RomanNumerals {

  private static final RomanSymbol[] SYMBOLS = {
      new RomanSymbol('M', 1000),
      new RomanSymbol('D', 500),
      new RomanSymbol('C', 100),
      new RomanSymbol('L', 50),
      new RomanSymbol('X', 10),
      new RomanSymbol('V', 5),
      new RomanSymbol('I', 1)
  };

  public static String toRoman(long number) {
    long roman = number;
    StringBuilder s = new StringBuilder();
    while (roman > 0) {
      for (int i = 0; i < SYMBOLS.length; i++) {
        if (SYMBOLS[i].value <= roman) {
          int splitPoint = i + (i % 2);
          // subtractive notation, e.g. IV or XC
          if (i > 0 && (splitPoint < SYMBOLS.length) && (SYMBOLS[i - 1].value - SYMBOLS[splitPoint].value <= roman)) {
            s.append(SYMBOLS[splitPoint].symbol).append(SYMBOLS[i - 1].symbol);
            roman = roman - SYMBOLS[i - 1].value + SYMBOLS[splitPoint].value;
            i = -1;
          }
          else {
            s.append(SYMBOLS[i].symbol);
            roman -= SYMBOLS[i].value;
            i = -1;
          }
        }
      }
    }
    return s.toString();
  }
}
