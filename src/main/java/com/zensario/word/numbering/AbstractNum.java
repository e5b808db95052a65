/*
 * Builds one w:abstractNum definition, the set of numbering levels shared by a family of styles,
 * and writes it as XML. The style type given to the constructor picks the family: part, chapter
 * and heading, appendix, ordered list or unordered list. write assembles NumberLevel objects for
 * that family and lets each one write itself. Heading-family formats come from the theme's
 * numbering format strings through createLevel and resolveFormat, while list levels read their
 * format or bullet keyword from the theme through StyleLookup.
 */
package com.zensario.word.numbering;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberStyle;
import com.zensario.word.StyleLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class AbstractNum {
  private boolean flag;
  private final StyleType styleType;
  private final int numId;
  private final Theme theme;

  /**
   * offset becomes the w:abstractNumId that write emits; NumberingPart passes its own key minus
   * one.
   */
  public AbstractNum(StyleType styleType, int offset, Theme styleCatalog) {
    this.styleType = styleType;
    numId = offset;
    theme = styleCatalog;
  }

  public final void write(XmlWriter writer) {
    writer.openTag("w:abstractNum", "w:abstractNumId", Integer.valueOf(numId));
    // Levels are written in the order they are added. A level whose format resolves to none is
    // skipped, so the written ilvl values can have gaps.
    List<NumberLevel> levels = new ArrayList<>();
    if (styleType == StyleType.PART_TITLE) {
      addLevel(levels, 0, StyleType.PART_TITLE, 400);
    } else if (styleType == StyleType.CHAPTER_TITLE
        || styleType.isHeading()) {
      // Chapter titles and every heading type share one definition: chapter at level 0 and
      // HEADING1 to HEADING5 at levels 1 to 5, matching the %1 to %6 references made in
      // resolveFormat.
      addLevel(levels, 0, StyleType.CHAPTER_TITLE, 400);
      addLevel(levels, 1, StyleType.HEADING1, 400);
      addLevel(levels, 2, StyleType.HEADING2, 400);
      addLevel(levels, 3, StyleType.HEADING3, 400);
      addLevel(levels, 4, StyleType.HEADING4, 400);
      addLevel(levels, 5, StyleType.HEADING5, 400);
      // Levels 6 to 8 are always present but show no number; their level text is a single space.
      addIfPresent(levels, new NumberLevel(6, "none", " ", 0));
      addIfPresent(levels, new NumberLevel(7, "none", " ", 0));
      addIfPresent(levels, new NumberLevel(8, "none", " ", 0));
    } else if (styleType == StyleType.APPENDIX_TITLE) {
      // Every level's hanging indent is 400.
      addLevel(levels, 0, StyleType.APPENDIX_TITLE, 400);
    } else if (styleType == StyleType.ORDERED_LIST) {
      levels.add(
          new NumberLevel(0,
              StyleLookup.lookupStyle(theme, StyleType.ORDERED_LIST1).getWordKeyword(), "%1.", 400));
      levels.add(
          new NumberLevel(1,
              StyleLookup.lookupStyle(theme, StyleType.ORDERED_LIST2).getWordKeyword(), "%2.", 800));
      levels.add(
          new NumberLevel(2,
              StyleLookup.lookupStyle(theme, StyleType.ORDERED_LIST3).getWordKeyword(), "%3.",
              1200));
    } else if (styleType == StyleType.UNORDERED_LIST) {
      // For bullets, the theme keyword becomes the level text, and markBulleted makes
      // NumberLevel.write add the bullet font.
      levels.add(
          new NumberLevel(0,
                  "bullet", StyleLookup.lookupKeyword(theme, StyleType.UNORDERED_LIST1), 400)
              .markBulleted());
      levels.add(
          new NumberLevel(1,
                  "bullet", StyleLookup.lookupKeyword(theme, StyleType.UNORDERED_LIST2), 800)
              .markBulleted());
      levels.add(
          new NumberLevel(2,
                  "bullet", StyleLookup.lookupKeyword(theme, StyleType.UNORDERED_LIST3), 1200)
              .markBulleted());

    }

    for (NumberLevel level : levels) {
      level.write(writer);
    }

    writer.openTag("/w:abstractNum");
  }

  private void addLevel(List<NumberLevel> container, int level, StyleType styleType,
      int confIndent) {
    addIfPresent(container, createLevel(level, styleType, confIndent));
  }

  private static void addIfPresent(List<NumberLevel> levels, NumberLevel level) {
    if (level != null) {
      levels.add(level);
    }
  }

  private NumberLevel createLevel(int level, StyleType styleType, int confIndent) {
    // tokens holds the Word number format and the level text. The none marker from resolveFormat
    // yields null, which addIfPresent drops.
    String[] tokens = resolveFormat(styleType);
    if (tokens[0].equals("none")) {
      return null;
    }
    return new NumberLevel(level, tokens[0], tokens[1], confIndent);
  }

  private String[] resolveFormat(StyleType styleType) {
    if (styleType == StyleType.FRONT_MATTER_TITLE || styleType == StyleType.BACK_MATTER_TITLE) {
      return new String[]{"none", ""};
    }

    Style style = theme.getStyleByType(styleType);
    String listStyleType = style.getStringValue(PropertyType.LIST_STYLE_TYPE);
    String tokens = style.getNumberingFormat();

    if (StringUtils.isBlank(listStyleType) || "none".equals(listStyleType) || StringUtils.isBlank(tokens)) {
      return new String[]{"none", ""};
    }

    // NumberStyle.valueOf throws IllegalArgumentException if the theme value is not the exact name
    // of a NumberStyle constant.
    String numberStyle = NumberStyle.valueOf(listStyleType).getWordKeyword();
    // Map the theme's counter placeholders to Word level references
    String out = tokens.replaceFirst(Pattern.quote("${part_n}"), "%1");
    out = out.replaceFirst(Pattern.quote("${chapter_n}"), "%1");
    out = out.replaceFirst(Pattern.quote("${h1_n}"), "%2");
    out = out.replaceFirst(Pattern.quote("${h2_n}"), "%3");
    out = out.replaceFirst(Pattern.quote("${h3_n}"), "%4");
    out = out.replaceFirst(Pattern.quote("${h4_n}"), "%5");
    out = out.replaceFirst(Pattern.quote("${h5_n}"), "%6");
    out = out.replaceFirst(Pattern.quote("${appendix_n}"), "%1");

    return new String[]{numberStyle, out};
  }
}
