/*
 * Checks trimmed text for an optional minus, an integer part, an optional fraction and an optional
 * exponent. The loop walks the integer part digit by digit and hands whatever follows a '.' or an
 * 'e'/'E' either to the inner fraction loop or to isValidExponent.
 */
package com.zensario.json;

final class JsonNumberChecker {

  static boolean isValidNumber(String numberString) {
    if (numberString == null) {
      return false;
    }

    numberString = numberString.trim();
    int length = numberString.length();
    if (length == 0) {
      return false;
    }
    if (numberString.charAt(0) == '-') {
      numberString = numberString.substring(1);
      length -= 1;
      if (length == 0) {
        return false;
      }
    }
    for (int i = 0; i < length; i += 1) {
      char ch = numberString.charAt(i);
      // When more follows a leading zero, the next character must be '.', 'e' or 'E', so "01" and
      // "00" fail while "0.5" passes.
      if (i == 0 && ch == '0' && 1 < length) {
        ch = numberString.charAt(++i);
        if (ch != '.' && ch != 'e' && ch != 'E') {
          return false;
        }
      }
      // A '.' or exponent marker counts only strictly inside the text; a trailing one, as in
      // "12e", falls through to the digit check and fails.
      if (i > 0 && i < (length - 1)) {
        if (ch == '.') {
          String fracNumber = numberString.substring(i + 1);
          int fracLength = fracNumber.length();
          for (int j = 0; j < fracLength; j += 1) {
            char fracChar = fracNumber.charAt(j);
            if (j > 0 && (fracChar == 'e' || fracChar == 'E')) {
              return isValidExponent(fracNumber.substring(j + 1));
            }
            if (!Character.isDigit(fracChar)) {
              return false;
            }
          }
          return true;
        }
        if (ch == 'e' || ch == 'E') {
          return isValidExponent(numberString.substring(i + 1));
        }
      }
      if (!Character.isDigit(ch)) {
        return false;
      }
    }
    return true;
  }

  /**
   * One leading sign is allowed; every other character must be a digit.
   */
  private static boolean isValidExponent(String exponentNumber) {
    int length = exponentNumber.length();
    for (int i = 0; i < length; i += 1) {
      char ch = exponentNumber.charAt(i);
      if (i == 0 && (ch == '-' || ch == '+')) {
        continue;
      }
      if (!Character.isDigit(ch)) {
        return false;
      }
    }
    return true;
  }

}
