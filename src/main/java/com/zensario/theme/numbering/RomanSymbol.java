/*
 * Pairs one Roman numeral character with its value, for the table in RomanNumerals.
 */
package com.zensario.theme.numbering;

final class RomanSymbol {

  final char symbol;
  final long value;

  public RomanSymbol(char symbol, long value) {
    this.symbol = symbol;
    this.value = value;
  }
}
