/*
 * Writes the w:docDefaults block, which sets the baseline run and paragraph formatting for the
 * whole document; the East Asian language tag comes from the locale given to the constructor.
 */
package com.zensario.word.defaults;

import com.zensario.base.tool.text.XmlWriter;

import java.util.Locale;

public final class DocDefaults {
  private final Locale locale;

  public DocDefaults(Locale locale) {
    this.locale = locale;
  }

  public final void write(XmlWriter writer) {
    writer.openTag("w:docDefaults");
    writer.openTag("w:rPrDefault");
    writer.openTag("w:rPr");
    writer.emptyTag(
        "w:rFonts",
        "w:asciiTheme",
        "minorHAnsi",
        "w:eastAsiaTheme",
        "minorEastAsia",
        "w:hAnsiTheme",
        "minorHAnsi",
        "w:cstheme",
        "minorBidi");
    writer.emptyTag("w:kern", "w:val", "2");
    writer.emptyTag("w:szCs", "w:val", "22");
    String eastAsia = null;
    // Locale.equals compares every field, so only bare-language locales match here. Locale.KOREA
    // (ko_KR) and every other locale fall through and leave eastAsia null.
    if (locale.equals(Locale.KOREAN)) {
      eastAsia = "ko-KR";
    } else if (locale.equals(Locale.JAPANESE)) {
      eastAsia = "ja-JP";
    } else if (locale.equals(Locale.CHINA) || locale.equals(Locale.TAIWAN)) {
      // zh_CN becomes zh-CN and zh_TW becomes zh-TW.
      eastAsia = locale.toString().replace('_', '-');
    }
    writer.emptyTag("w:lang", "w:val", "en-US", "w:eastAsia", eastAsia, "w:bidi", "ar-SA");
    writer.openTag("/w:rPr");
    writer.openTag("/w:rPrDefault");
    writer.openTag("w:pPrDefault");
    writer.openTag("w:pPr");
    // Spacing is in twentieths of a point, and with lineRule auto the line value is in 240ths of a
    // line: 200 gives 10 pt after each paragraph and 276 gives 1.15 lines.
    writer.emptyTag("w:spacing", "w:after", "200", "w:line", "276", "w:lineRule", "auto");
    writer.emptyTag("w:jc", "w:val", "both");
    writer.openTag("/w:pPr");
    writer.openTag("/w:pPrDefault");
    writer.openTag("/w:docDefaults");
  }
}
