/*
 * Three list depths, each with an attached variant, mapped to stylesheet style names and CSS
 * selectors.
 */
package com.zensario.pdf.component.list;

public enum ListLevel {

  FIRST,
  SECOND,
  THIRD,
  FIRST_ATTACHED,
  SECOND_ATTACHED,
  THIRD_ATTACHED;

  public final String getStyleName(boolean ordered) {
    String name = ordered ? "ordered_list" : "unordered_list";
    // The constant order matters: SECOND_ATTACHED has ordinal 4, so 4 % 3 + 1 gives
    // "ordered_list2".
    return name + (ordinal() % 3 + 1);
  }

  public final String getRuleName(boolean ordered) {
    if (this == FIRST) {
      if (ordered) {
        return "ol li";
      } else {
        return "ul li";
      }
    }
    if (this == SECOND) {
      if (ordered) {
        return "ol ol li";
      } else {
        return "ul ul li";
      }
    }
    if (this == THIRD) {
      if (ordered) {
        return "ol ol ol li";
      } else {
        return "ul ul ul li";
      }
    }
    // Attached levels have no selector and get null.
    return null;
  }
}
