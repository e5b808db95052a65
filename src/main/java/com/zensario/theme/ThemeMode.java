/*
 * Light or dark variant of a web theme; unset reads as LIGHT.
 */
package com.zensario.theme;

public enum ThemeMode {
  LIGHT, DARK,
}
