/*
 * Output kind of a theme; an unset type reads as WEB.
 */
package com.zensario.theme;

public enum ThemeType {
  WEB, PDF;

}
