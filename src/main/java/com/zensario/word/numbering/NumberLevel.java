/*
 * Holds one numbering level and writes it as a w:lvl element with its number format, level text,
 * indentation and, for bullets, a bullet font.
 */
package com.zensario.word.numbering;

import com.zensario.base.tool.text.XmlWriter;

import java.util.LinkedHashMap;
import java.util.Map;

final class NumberLevel {
  /**
   * LinkedHashMap keeps insertion order, so the child elements come out as start, numFmt, lvlText,
   * lvlJc.
   */
  private final Map<String, String> properties = new LinkedHashMap<>();
  private final int ilvl;
  private final int leftIndent;
  private boolean bulleted;

  NumberLevel(int ilvl, String numFmt, String lvlText, int leftIndent) {
    this.ilvl = ilvl;
    this.leftIndent = leftIndent;
    properties.put("start", "1");
    properties.put("numFmt", numFmt);
    properties.put("lvlText", lvlText);
    properties.put("lvlJc", "left");
  }

  final NumberLevel markBulleted() {
    bulleted = true;
    return this;
  }

  final void write(XmlWriter writer) {
    writer.openTag("w:lvl", "w:ilvl", Integer.valueOf(ilvl));

    for (Map.Entry<String, String> entry : properties.entrySet()) {
      writer.emptyTag("w:" + entry.getKey(), "w:val", entry.getValue());
    }

    writer.openTag("w:pPr");
    // The hanging indent is fixed at 400 twips, so the number begins 400 twips left of the text.
    // With leftIndent 800, the number sits at 400 and the text at 800.
    writer.emptyTag("w:ind", "w:left", Integer.valueOf(leftIndent), "w:hanging", Integer.valueOf(400));
    writer.openTag("/w:pPr");

    // Only bulleted levels get run properties; a plain level 0 passes the outer test but writes
    // nothing more.
    if (ilvl == 0 || bulleted) {
      if (bulleted) {
        writer.openTag("w:rPr");
        writer.emptyTag("w:rFonts", "w:ascii", "Wingdings", "w:hAnsi", "Wingdings", "w:hint", "default");
        writer.emptyTag("w:sz", "w:val", Integer.valueOf(10));
        writer.openTag("/w:rPr");
      }
    }

    writer.openTag("/w:lvl");
  }
}
