/*
 * Enumerates the style kinds that themes use, from block, list, table and admonition styles to
 * table of contents, index, footnote and inline character styles, and sorts them into groups
 * through predicate methods. get turns a stored style name into a constant: blank names become
 * NORMAL and user style names all become USER_STYLE. Constants whose names end in _N are numbering
 * variants, and isNumbering recognises them by that suffix alone. getName, getHtmlTag and
 * Theme.getStyleByType all derive strings from the lowercase constant name, so renaming a constant
 * changes its translation key, its tag and its style key.
 */
package com.zensario.theme;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Serialized through toJson as an object with the translated label as name and the constant name
 * as value.
 */
public enum StyleType implements JsonSerializable {

  GENERAL,

  /**
   * Constants ending in _N, such as PART_TITLE_N, count as numbering types only because of their
   * suffix. Theme.getStyle builds their styles with NumberingStyleBuilder instead of copying them
   * from the default theme.
   */
  PART_TITLE,
  PART_TITLE_N,
  CHAPTER_TITLE,
  CHAPTER_TITLE_N,
  APPENDIX_TITLE,
  APPENDIX_TITLE_N,
  FRONT_MATTER_TITLE,
  BACK_MATTER_TITLE,

  HEADING,
  HEADING1,
  HEADING2,
  HEADING3,
  HEADING4,
  HEADING5,
  HEADING1_N,
  HEADING2_N,
  HEADING3_N,
  HEADING4_N,
  HEADING5_N,

  MARKDOWN,
  NORMAL,
  NORMAL_NO_INDENT,
  HEADLINE,
  BLOCKQUOTE,
  EPIGRAPH,

  PRE,
  CODE,
  CODE_CAPTION,
  CODE_CAPTION_N,
  COMMAND,

  ORDERED_LIST,
  ORDERED_LIST_CONTINUING_NUMBERING,
  ORDERED_LIST1,
  ORDERED_LIST2,
  ORDERED_LIST3,
  ORDERED_LIST1_N,
  ORDERED_LIST2_N,
  ORDERED_LIST3_N,

  UNORDERED_LIST,
  UNORDERED_LIST1,
  UNORDERED_LIST2,
  UNORDERED_LIST3,
  UNORDERED_LIST1_N,
  UNORDERED_LIST2_N,
  UNORDERED_LIST3_N,

  DEFINITION_LIST,
  DEFINITION_LIST_TERM,
  DEFINITION_LIST_DESCRIPTION,

  CALLOUT_LIST,
  CALLOUT_LIST1,
  CALLOUT_ICON,

  STEP,
  STEP1,
  STEP2,
  STEP3,

  QNA_LIST,
  QNA_LIST_QUESTION,
  QNA_LIST_ANSWER,

  CODE_LIST,
  CODE_LIST_CODE,
  CODE_LIST_DESCRIPTION,

  IMAGE,
  IMAGE_CAPTION,
  IMAGE_CAPTION_N,

  TABLE,
  TABLE_CAPTION,
  TABLE_CAPTION_N,
  TABLE_ROW,
  TABLE_COLUMN,
  TABLE_HEADER,
  TABLE_HEADER_ROW,
  TABLE_HEADER_CELL,
  TABLE_CELL,

  SIDEBAR,
  SIDEBAR_CAPTION,
  SIDEBAR_CAPTION_N,

  ADMONITION,
  IMPORTANT,
  CAUTION,
  CAUTION_LABEL,
  WARNING,
  NOTE,
  NOTE_LABEL,
  BOX,
  BOX_LABEL,
  TIP,
  TIP_LABEL,

  TOC,
  TOC_FRONT_MATTER,
  TOC_PART,
  TOC_CHAPTER,
  TOC_HEADING1,
  TOC_HEADING2,
  TOC_HEADING3,
  TOC_HEADING4,
  TOC_HEADING5,
  TOC_APPENDIX,
  TOC_BACK_MATTER,
  TOC_PART_N,
  TOC_CHAPTER_N,
  TOC_HEADING1_N,
  TOC_HEADING2_N,
  TOC_HEADING3_N,
  TOC_HEADING4_N,
  TOC_HEADING5_N,
  TOC_APPENDIX_N,

  LIST_OF_FIGURES,
  LIST_OF_TABLES,
  LIST_OF_CODES,
  
  INDEX,
  INDEX_GROUP,
  INDEX_ENTRY,
  INDEX_SUBENTRY,

  FOOTNOTE,
  FOOTNOTE_NUM,
  FOOTNOTE_ITEM,
  FOOTNOTE_ITEM_N,
  TABLE_FOOTNOTE_ITEM,
  TABLE_FOOTNOTE_ITEM_N,

  GLOSSARY,

  ABBREVIATION,

  REFERENCE,

  SPACE,
  BLANK_PAGE,
  BLANK_PAGE_LABEL,

  HORIZONTAL_LINE,
  BOX_START,
  BOX_END,

  PAGE_BREAK,

  LAYOUT_PAGE,

  INLINE_SEE_ALSO,
  JAVASCRIPT_MODULE,
  WEB_PAGE,

  CHARACTER,
  ACRONYM,
  CITE,
  INLINE_CODE,
  LINK,
  DEFINITION,
  EMPHASIS,
  KEYBOARD,
  QUOTE,
  SAMPLE,
  SMALL,
  RT,
  STRONG,
  SUBSCRIPT,
  SUPERSCRIPT,
  VARIABLE,
  DELETE,
  INS,

  CALLOUT,
  LABEL,
  BUTTON,
  B,
  I,

  SINGLE_DESIGN_PAGE,

  PDF_PAGE_LAYOUT,
  CLEAR_FLOAT,

  PROOFREADING,
  INCLUDE,

  /**
   * One constant for every user-defined style name, so get loses the specific name and callers
   * must keep it themselves.
   */
  USER_STYLE;

  /**
   * Resolves a stored style name to a constant, ignoring case. For example, "heading2" gives
   * HEADING2 and "" gives NORMAL, while an unknown name such as "foo" makes valueOf throw
   * IllegalArgumentException.
   */
  public static StyleType get(String styleName) {
    if (StringUtils.isBlank(styleName)) {
      return StyleType.NORMAL;
    }
    // This check runs before valueOf so that user style names never reach the constant lookup.
    if (UserStyleTypes.isUserStyleName(styleName)) {
      return USER_STYLE;
    }

    return StyleType.valueOf(styleName.toUpperCase());
  }

  /**
   * Builds a new array on each call, so a caller may change the result without affecting other
   * callers. Besides these entries, isSupportedParagraph also accepts six extra types.
   */
  public static StyleType[] getSupportedParagraphs() {
    return new StyleType[]{
      MARKDOWN,
      NORMAL,
      HEADING1,
      HEADING2,
      HEADING3,
      HEADING4,
      HEADING5,
      HEADLINE,
      CODE,
      COMMAND,
      PRE,
      BLOCKQUOTE,
      EPIGRAPH,
      ORDERED_LIST,
      ORDERED_LIST_CONTINUING_NUMBERING,
      UNORDERED_LIST,
      DEFINITION_LIST,
      CALLOUT_LIST,
      STEP1,
      NOTE,
      TIP,
      CAUTION,
      PROOFREADING
    };
  }

  /**
   * Ignores case and returns false for null or for any name that is not a constant, because the
   * exception from valueOf is caught. For example, "image" gives true through the explicit check,
   * while "step2" gives false because only STEP1 is listed.
   */
  public static boolean isSupportedParagraph(String styleName) {
    if (styleName == null) {
      return false;
    }
    final String name = styleName.toUpperCase();
    try {
      StyleType type = StyleType.valueOf(name);

      // These six types count as supported even though getSupportedParagraphs does not list them.
      if (type == IMAGE || type == TABLE || type == SPACE || type == BLANK_PAGE || type == PAGE_BREAK || type == HORIZONTAL_LINE) {
        return true;
      }
      // Linear scan over a fresh copy of the list on every call.
      for (StyleType supported : getSupportedParagraphs()) {
        if (supported == type) {
          return true;
        }
      }
    } catch (Exception e) {
      return false;
    }

    return false;
  }

  /**
   * Every entry here also passes isCharacter, but it is only a subset. ACRONYM, LINK, CITE and
   * others are characters that are not listed here.
   */
  public static StyleType[] getSupportedCharacters() {
    return new StyleType[]{
      STRONG,
      EMPHASIS,
      INLINE_CODE,
      KEYBOARD,
      SMALL,
      RT,
      SUBSCRIPT,
      SUPERSCRIPT,
      DELETE,
      INS,
      BUTTON,
      CALLOUT
    };
  }

  /**
   * Builds the key "label." plus the lowercase constant name, so TABLE_CAPTION gives
   * "label.table_caption". The two matter titles drop their "_title" part from the key.
   */
  public final String getName() {
    if (this == StyleType.FRONT_MATTER_TITLE) {
      return I18n.translate("label.front_matter");
    }
    if (this == StyleType.BACK_MATTER_TITLE) {
      return I18n.translate("label.back_matter");
    }

    return I18n.translate("label." + this.toString().toLowerCase());
  }

  /**
   * Only these six types count. Label styles such as NOTE_LABEL, and BOX, are excluded.
   */
  public final boolean isAdmonition() {
    return (this == ADMONITION || this == CAUTION || this == IMPORTANT
            || this == NOTE || this == TIP || this == WARNING);
  }

  /**
   * Also covers the generic CHARACTER type and FOOTNOTE_NUM, which getSupportedCharacters does not
   * list.
   */
  public final boolean isCharacter() {
    return (this == ACRONYM || this == CITE || this == INLINE_CODE
            || this == LINK || this == DEFINITION || this == EMPHASIS || this == KEYBOARD
            || this == QUOTE || this == SAMPLE || this == STRONG || this == SMALL || this == RT
            || this == SUBSCRIPT || this == SUPERSCRIPT || this == VARIABLE || this == DELETE
            || this == INS || this == CALLOUT || this == B || this == I
            || this == CHARACTER || this == LABEL || this == BUTTON || this == FOOTNOTE_NUM);
  }

  /**
   * Only level-specific headings and title types count. The bare HEADING and all _N variants are
   * excluded, which lets changeLevel parse a digit from every heading it shifts.
   */
  public final boolean isHeading() {
    return this == PART_TITLE || this == CHAPTER_TITLE || this == HEADING1 || this == HEADING2
            || this == HEADING3 || this == HEADING4 || this == HEADING5 || this == APPENDIX_TITLE
            || this == FRONT_MATTER_TITLE || this == BACK_MATTER_TITLE;
  }

  public final boolean isStep() {
    return this == STEP1 || this == STEP2 || this == STEP3;
  }

  /**
   * Covers inline and block code as well as KEYBOARD, but not PRE. isPre covers the opposite mix.
   */
  public final boolean isCode() {
    return this == CODE || this == CODE_LIST_CODE || this == INLINE_CODE
            || this == COMMAND || this == KEYBOARD;
  }

  /**
   * True for every heading type, the image and table captions, the level-specific list styles, the
   * question and answer styles, FOOTNOTE_ITEM and the numbered table of contents entries.
   */
  public final boolean isNumberingConfigurable() {
    return (isHeading()
            || this == IMAGE_CAPTION || this == TABLE_CAPTION
            || this == StyleType.ORDERED_LIST1 || this == StyleType.ORDERED_LIST2 || this == StyleType.ORDERED_LIST3
            || this == StyleType.UNORDERED_LIST1 || this == StyleType.UNORDERED_LIST2 || this == StyleType.UNORDERED_LIST3
            || this == StyleType.QNA_LIST_QUESTION || this == StyleType.QNA_LIST_ANSWER
            || this == StyleType.FOOTNOTE_ITEM
            || this == TOC_PART_N || this == TOC_CHAPTER_N
            || this == TOC_HEADING1_N || this == TOC_HEADING2_N || this == TOC_HEADING3_N
            || this == TOC_HEADING4_N || this == TOC_HEADING5_N || this == TOC_APPENDIX_N);
  }

  /**
   * contentRequired is the exact negation of this method, so adding a type here also means it no
   * longer requires content.
   */
  public final boolean isObjectType() {
    return (this == TOC
            || this == LIST_OF_FIGURES
            || this == LIST_OF_TABLES
            || this == LIST_OF_CODES
            || this == GLOSSARY
            || this == ABBREVIATION
            || this == INDEX
            || this == PAGE_BREAK
            || this == BLANK_PAGE
            || this == SPACE
            || this == HORIZONTAL_LINE
            || this == BOX_START
            || this == BOX_END
            || this == CLEAR_FLOAT
            || this == LAYOUT_PAGE
            || this == SINGLE_DESIGN_PAGE
            || this == INCLUDE
            || this == INLINE_SEE_ALSO
            || this == JAVASCRIPT_MODULE
            || this == WEB_PAGE
    );
  }

  /**
   * Checks the suffix of the constant name, so HEADING1_N and TOC_APPENDIX_N give true while
   * HEADING1 gives false.
   */
  public final boolean isNumbering() {
    return this.toString().endsWith("_N");
  }

  public final boolean isPre() {
    return this == CODE || this == COMMAND || this == PRE;
  }

  /**
   * Only the four top-level list types count. Level-specific lists,
   * ORDERED_LIST_CONTINUING_NUMBERING, STEP, QNA_LIST and CODE_LIST give false.
   */
  public final boolean isList() {
    return this == ORDERED_LIST
            || this == UNORDERED_LIST
            || this == DEFINITION_LIST
            || this == CALLOUT_LIST;
  }
  
  /**
   * Differs from lineBreakable: this method adds ADMONITION, IMPORTANT, WARNING and TABLE, but
   * leaves out PROOFREADING.
   */
  public final boolean isLineBreakable() {
    return (isPre()
            || this == BLOCKQUOTE
            || this == EPIGRAPH
            || isList()
            || isAdmonition()
            || this == TABLE);
  }

  /**
   * The types listed in the switch get a mapped tag. Every other constant uses its lowercase name,
   * so STRONG gives "strong" and B gives "b", but HEADING1 gives "heading1".
   */
  public final String getHtmlTag() {
    switch (this) {
      case INLINE_CODE:
        return "code";
      case LINK:
        return "a";
      case DEFINITION:
        return "dfn";
      case EMPHASIS:
        return "em";
      case KEYBOARD:
        return "kbd";
      case QUOTE:
        return "q";
      case SAMPLE:
        return "samp";
      case SUBSCRIPT:
        return "sub";
      case SUPERSCRIPT:
        return "sup";
      case VARIABLE:
        return "var";
      case DELETE:
        return "del";
      default:
        return this.toString().toLowerCase();
    }
  }

  /**
   * Shifts HEADING1 to HEADING5 by minus level and clamps the result. For example, HEADING2 with
   * level -2 gives 4, so HEADING4, and with level 3 gives -1, which is clamped to HEADING1. Zero,
   * non-headings and title types come back unchanged.
   */
  public final StyleType changeLevel(final int level) {
    if (level == 0) {
      return this;
    }
    if (!isHeading()) {
      return this;
    }
    // Title types have no digit after "HEADING", so they must return here before parseInt.
    if (this == PART_TITLE || this == CHAPTER_TITLE || this == APPENDIX_TITLE
            || this == FRONT_MATTER_TITLE || this == BACK_MATTER_TITLE) {
      return this;
    }

    // Headings: shift the level and clamp it to 1..5
    String str = this.toString();
    str = str.replace("HEADING", "");
    // For HEADING3 with level 1, "3" parses to 3, minus 1 gives 2, so the result is HEADING2.
    int newLevel = Integer.parseInt(str) - level;
    newLevel = Math.min(5, Math.max(1, newLevel));
    return valueOf("HEADING" + newLevel);
  }

  /**
   * Nine types. Unlike isSupportedParagraph, this includes no headings.
   */
  public final boolean isSupportElementStyle() {
    return (this == CODE
            || this == COMMAND
            || this == ORDERED_LIST
            || this == UNORDERED_LIST
            || this == NOTE
            || this == TIP
            || this == CAUTION
            || this == IMAGE
            || this == TABLE);
  }

  /**
   * Headings number themselves, and images, tables and code blocks number through their caption
   * types. Any other type returns null, for example ORDERED_LIST, so callers must handle null.
   */
  public final StyleType getNumberingType() {
    if (isHeading()) {
      return this;
    }
    if (IMAGE == this) {
      return IMAGE_CAPTION;
    }
    if (TABLE == this) {
      return TABLE_CAPTION;
    }
    if (CODE == this) {
      return CODE_CAPTION;
    }
    return null;
  }

  /**
   * Written as an exclusion list, so a newly added constant gives true unless it is also added
   * here.
   */
  public final boolean supportExternalSystem() {
    return (this != PROOFREADING
            && this != IMAGE
            && this != TOC
            && this != LIST_OF_FIGURES
            && this != LIST_OF_TABLES
            && this != LIST_OF_CODES
            && this != GLOSSARY
            && this != ABBREVIATION
            && this != INDEX
            && this != LAYOUT_PAGE
            && this != SINGLE_DESIGN_PAGE
            && this != INCLUDE);
  }

  public final boolean contentRequired() {
    return !isObjectType();
  }

  /**
   * Both pseudo types also appear in getSupportedParagraphs.
   */
  public final boolean isPseudo() {
    return (this == MARKDOWN || this == ORDERED_LIST_CONTINUING_NUMBERING);
  }

  /**
   * Compared with isLineBreakable, this adds PROOFREADING and leaves out ADMONITION, IMPORTANT,
   * WARNING and TABLE.
   */
  public final boolean lineBreakable() {
    return (this == CODE
            || this == COMMAND
            || this == PRE
            || this == BLOCKQUOTE
            || this == EPIGRAPH
            || this == ORDERED_LIST
            || this == UNORDERED_LIST
            || this == DEFINITION_LIST
            || this == CALLOUT_LIST
            || this == NOTE
            || this == TIP
            || this == CAUTION
            || this == PROOFREADING);
  }

  /**
   * Ignores mode. The value field is the raw constant name, which valueOf accepts back.
   */
  @Override
  public final JsonObject toJson(JsonMode mode) {
    JsonObject json = new JsonObject();
    json.putString("name", getName());
    json.putString("value", name());
    return json;
  }
}
