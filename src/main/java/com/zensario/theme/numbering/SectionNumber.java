/*
 * Turns a style's numbering format into the label for a chapter, heading or caption, advancing the
 * matching counter in the thread's NumberingContext. The counter is formatted with the style's
 * list-style-type and stored back as that type's formatted number, then inserted for ${n}. Next,
 * ${part_n}, ${chapter_n}, ${appendix_n} and ${h1_n} to ${h5_n} are filled from numbers that other
 * styles stored earlier. A label therefore only sees parent numbers that were already formatted in
 * this context.
 */
package com.zensario.theme.numbering;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SectionNumber {

  private static final Logger LOGGER = Logger.getLogger(SectionNumber.class.getName());

  /**
   * Keys are already regex-quoted for replaceAll.
   */
  private static final Map<String, StyleType> PLACEHOLDERS = new HashMap<>();

  static {
    PLACEHOLDERS.put(Pattern.quote("${h1_n}"), StyleType.HEADING1);
    PLACEHOLDERS.put(Pattern.quote("${h2_n}"), StyleType.HEADING2);
    PLACEHOLDERS.put(Pattern.quote("${h3_n}"), StyleType.HEADING3);
    PLACEHOLDERS.put(Pattern.quote("${h4_n}"), StyleType.HEADING4);
    PLACEHOLDERS.put(Pattern.quote("${h5_n}"), StyleType.HEADING5);
  }

  /**
   * Returns null, not an empty string, when there is no theme, when the chapter is excluded, or
   * when it is neither a part, an appendix nor a main chapter. Otherwise the result comes from
   * formatNumber(context), which advances the counter.
   */
  public static String formatChapterNumber(Chapter chapter, Theme theme) {
    if (theme == null || chapter.isExcludedFromNumbering()) {
      return null;
    }
    StyleType styleType = null;
    if (chapter.isPart()) {
      styleType = StyleType.PART_TITLE;
    }
    else if (chapter.isAppendix()) {
      styleType = StyleType.APPENDIX_TITLE;
    }
    else if (chapter.isMain()) {
      styleType = StyleType.CHAPTER_TITLE;
    }
    if (styleType == null) {
      return null;
    }
    SectionNumber sectionNumber = new SectionNumber(theme.getStyleByType(styleType));
    return sectionNumber.formatNumber(NumberingContext.currentContext());
  }

  /**
   * Advances the counter and stores its formatted number but returns no label. The theme follows
   * the first output flag set, in the order PDF, Word, EPUB, HTML, with the web theme otherwise.
   */
  public static void refreshStyleNumber(StyleType styleType) {
    NumberingContext context = NumberingContext.currentContext();
    Book book = context.getBook();
    if (book == null) {
      throw new NullPointerException("book_is_null");
    }
    Theme theme;
    if (context.isPdf()) {
      theme = book.getPdfTheme();
    }
    else if (context.isWord()) {
      theme = book.getWordTheme();
    }
    else if (context.isEpub()) {
      theme = book.getEpubTheme();
    }
    else if (context.isHtml()) {
      theme = book.getHtmlTheme();
    }
    else {
      theme = book.getWebTheme();
    }
    SectionNumber sectionNumber = new SectionNumber(theme.getStyleByType(styleType));
    sectionNumber.formatNumber(true);
  }

  private final StyleType styleType;
  private final String format;
  private NumberStyle numberStyle;

  public SectionNumber(Style style) {
    this(style.getType(), style.getNumberingFormat(), style.getStringValue(PropertyType.LIST_STYLE_TYPE));
  }

  /**
   * An unknown list-style-type is logged and leaves numberStyle null, so formatting then returns
   * the format text with nothing substituted.
   */
  public SectionNumber(StyleType styleType, String format, String numberStyle) {
    this.styleType = styleType;
    this.format = format;
    if (numberStyle != null) {
      try {
        this.numberStyle = NumberStyle.valueOf(numberStyle.toUpperCase());
      }
      catch (Exception ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      }
    }
  }

  public final String formatNumber() {
    return formatNumber(NumberingContext.currentContext());
  }

  /**
   * Advances the counter before checking for a format, then wraps formatNumber(context, false),
   * which does not advance again, in a span whose class is the lower-cased type plus "_n". With no
   * number style, or NONE, the raw format is returned with its placeholders intact.
   */
  public final String formatNumber(NumberingContext context) {
    Chapter chapter = context.getChapter();
    if (chapter != null && chapter.isExcludedFromNumbering()) {
      return "";
    }
    context.nextNumber(styleType);
    if (!hasFormat()) {
      return "";
    }
    if (numberStyle == null || numberStyle == NumberStyle.NONE) {
      return format == null ? "" : format;
    }
    else {
      return String.format("<span class=\"%s\">%s</span>", styleType.toString().toLowerCase() + "_n", formatNumber(context, false));
    }
  }

  public final String formatAndAdvance() {
    return formatNumber(NumberingContext.currentContext(), true);
  }

  public final String formatNumber(boolean advance) {
    return formatNumber(NumberingContext.currentContext(), advance);
  }

  public final String formatAndAdvance(NumberingContext context) {
    return formatNumber(context, true);
  }

  public final String formatNumber(NumberingContext context, boolean advance) {
    Chapter chapter = context.getChapter();
    if (chapter != null && chapter.isExcludedFromNumbering()) {
      return "";
    }
    // Unlike formatNumber(context), a style with neither a format nor a number style does not
    // advance the counter here.
    if (!hasFormat()) {
      return "";
    }
    if (advance) {
      context.nextNumber(styleType);
    }
    if (numberStyle == null) {
      return format;
    }
    String number = numberStyle.format(context.getCounter(styleType));
    context.setFormattedNumber(styleType, number);
    if (format != null) {
      number = format.replaceAll(Pattern.quote("${n}"), number);
    }
    // Parts and other chapters that are neither main nor appendix leave these three placeholders
    // in the text. In an appendix, ${part_n} becomes empty and ${chapter_n} takes the appendix
    // number.
    if (chapter == null || chapter.isMain()) {
      number = number.replaceAll(Pattern.quote("${part_n}"), context.getFormattedNumber(StyleType.PART_TITLE));
      number = number.replaceAll(Pattern.quote("${chapter_n}"), context.getFormattedNumber(StyleType.CHAPTER_TITLE));
      number = number.replaceAll(Pattern.quote("${appendix_n}"), context.getFormattedNumber(StyleType.APPENDIX_TITLE));
    }
    else if (chapter.isAppendix()) {
      number = number.replaceAll(Pattern.quote("${part_n}"), "");
      number = number.replaceAll(Pattern.quote("${chapter_n}"), context.getFormattedNumber(StyleType.APPENDIX_TITLE));
      number = number.replaceAll(Pattern.quote("${appendix_n}"), context.getFormattedNumber(StyleType.APPENDIX_TITLE));
    }
    // Example: format "${h1_n}.${n}" for HEADING2, with counter 3 and HEADING1's stored number
    // "2", gives "2.3" if the number style renders 3 as "3"; if HEADING1 is unset, it gives "0.3".
    for (Map.Entry<String, StyleType> entry : PLACEHOLDERS.entrySet()) {
      number = number.replaceAll(entry.getKey(), context.getFormattedNumber(entry.getValue()));
    }
    return number;
  }

  private boolean hasFormat() {
    if (format != null) {
      return true;
    }
    if (numberStyle != null) {
      return true;
    }
    return false;
  }
}
