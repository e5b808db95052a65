/*
 * Style keywords found in subfamily names, with parsing of a space-separated name into a set of
 * them.
 */
package com.zensario.font;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public enum Subfamily {

  NONE,

  REGULAR,

  NORMAL,

  ITALIC,

  OBLIQUE,

  LIGHT,

  MEDIUM,

  DEMIBOLD,

  SEMIBOLD,

  BOLD,

  BLACK,

  EXTRABOLD,

  NARROW,

  CONDENSED,

  COMPRESSED,

  THIN,

  HEAVY,

  POSTER,

  NEGRETA,

  ROMAN,

  CURSIVA,

  VERT;


  public static EnumSet<Subfamily> getSet(final String familyName) {
    // Blank or null names give an empty set directly, because EnumSet.copyOf can't build one from
    // an empty list.
    if (StringUtils.isBlank(familyName)) {
      return EnumSet.noneOf(Subfamily.class);
    }

    final Collection<Subfamily> subfamilySet = new ArrayList<>();
    for (final String token : familyName.split(" ")) {
      // Unknown words become NONE and duplicates collapse, so "Bold Italic Foo" gives {NONE,
      // ITALIC, BOLD} in declaration order.
      subfamilySet.add(Subfamily.get(token));
    }
    return EnumSet.copyOf(subfamilySet);
  }

  public static Subfamily get(final String familyName) {
    if (familyName == null) {
      return NONE;
    }

    switch (familyName.toUpperCase()) {
    // The abbreviations are checked before full names and ignore case, so "eb" gives EXTRABOLD.
    case "L":
      return LIGHT;

    case "M":
      return MEDIUM;

    case "B":
      return BOLD;

    case "EB":
      return EXTRABOLD;

    default:
      try {
        // Full words match constant names in any case, so "semibold" gives SEMIBOLD, while
        // "Extra-Bold" gives NONE.
        return Subfamily.valueOf(familyName.toUpperCase());
      } catch (final IllegalArgumentException e) {
        return NONE;
      }
    }
  }

  public final boolean isItalic() {
    return this == Subfamily.ITALIC || this == Subfamily.OBLIQUE;
  }

  /**
   * MEDIUM and the light weights are not counted as bold.
   */
  public final boolean isBold() {
    return this == Subfamily.DEMIBOLD || this == Subfamily.SEMIBOLD || this == Subfamily.BOLD ||
      this == Subfamily.BLACK ||
      this == Subfamily.EXTRABOLD;
  }

}
