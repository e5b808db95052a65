package com.zensario.theme.html;

import com.zensario.theme.StyleType;

/** One sample line of the table of contents preview: its style, number (null for none), title and page. */
final class TocEntry {

  final StyleType styleType;
  final String number;
  final String title;
  final String page;

  /**
   * The strings are kept as given; page is text, so any page label fits.
   */
  TocEntry(StyleType styleType, String number, String title, String page) {
    this.styleType = styleType;
    this.number = number;
    this.title = title;
    this.page = page;
  }

}
