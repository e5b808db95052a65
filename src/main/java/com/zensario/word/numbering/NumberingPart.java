/*
 * Produces word/numbering.xml. It hands out numbering ids per style type, creates an AbstractNum
 * the first time each id is needed, and writes all definitions at the end. Callers register a
 * style type through registerLevel, ensureLevel or registerOrderedList and use the returned id;
 * writeContent then emits every abstractNum followed by one w:num per id. Num id N always points
 * at abstract id N minus one.
 */
package com.zensario.word.numbering;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.word.part.XmlPart;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NumberingPart extends XmlPart {
  private final Theme theme;
  private final boolean flag;
  /**
   * Keyed by num id in registration order; each value's abstract id is its key minus 1.
   */
  private final Map<Integer, AbstractNum> levels = new LinkedHashMap<>();
  /**
   * Id of the current ordered-list numbering. A value of 0 means no ordered list has been
   * registered through registerOrderedList yet.
   */
  private int lastOrderedId;

  public NumberingPart(Theme styleCatalog, boolean flag) {
    super("w:numbering", "word/numbering.xml");
    theme = styleCatalog;
    this.flag = flag;
  }

  public final int registerLevel(StyleType styleType) {
    StyleType type = styleType;
    int key;

    // Chapter titles and all headings share key 2, so they number as one outline.
    if (type == StyleType.PART_TITLE) {
      key = 1;
    } else if (type == StyleType.CHAPTER_TITLE) {
      key = 2;
    } else if (type == StyleType.APPENDIX_TITLE) {
      key = 3;
    } else if (type.isHeading()) {
      key = 2;
    } else if (type == StyleType.ORDERED_LIST) {
      key = 4;
    } else if (type == StyleType.UNORDERED_LIST) {
      key = 5;
    } else {
      // Any other style type is rejected, with its lowercased name appended to the message.
      throw new IllegalArgumentException(
          "numbering_is_unsupported_for_" + type.toString().toLowerCase());
    }

    if (!levels.containsKey(key)) { // one abstract numbering per key
      levels.put(key, new AbstractNum(styleType, key - 1, theme));
    }

    return key;
  }

  public final void ensureLevel(StyleType styleType) {
    registerLevel(styleType);
  }

  public final int registerOrderedList(StyleType styleType, boolean restart) {
    if (styleType == StyleType.ORDERED_LIST) {
      if (lastOrderedId == 0) {
        lastOrderedId = registerLevel(styleType);
        return lastOrderedId;
      } else {
        if (restart) {
          // Restart creates a fresh definition so counting begins again. The first restart after
          // id 4 gives 6, skipping 5, which registerLevel keeps for unordered lists; later
          // restarts give 7, 8 and so on.
          lastOrderedId = Math.max(6, lastOrderedId + 1);
          levels.put(
              lastOrderedId, new AbstractNum(StyleType.ORDERED_LIST, lastOrderedId - 1, theme));
          return lastOrderedId;
        } else {
          // Without restart, the list continues the current numbering.
          return lastOrderedId;
        }
      }
    } else {
      return registerLevel(styleType);
    }
  }

  @Override
  protected final void writeNamespaces() {
    addNamespace("xmlns:wpc", "http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas");
    addNamespace("xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
    addNamespace("xmlns:o", "urn:schemas-microsoft-com:office:office");
    addNamespace("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    addNamespace("xmlns:m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
    addNamespace("xmlns:v", "urn:schemas-microsoft-com:vml");
    addNamespace("xmlns:wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
    addNamespace("xmlns:wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
    addNamespace("xmlns:w10", "urn:schemas-microsoft-com:office:word");
    addNamespace("xmlns:w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    addNamespace("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
    addNamespace("xmlns:wpg", "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup");
    addNamespace("xmlns:wpi", "http://schemas.microsoft.com/office/word/2010/wordprocessingInk");
    addNamespace("xmlns:wne", "http://schemas.microsoft.com/office/word/2006/wordml");
    addNamespace("xmlns:wps", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
    // mc:Ignorable lets readers that do not know the w14 and wp14 prefixes skip content in those
    // namespaces.
    addNamespace("mc:Ignorable", "w14 wp14");
  }

  @Override
  protected final void writeContent(XmlWriter writer) {
    for (AbstractNum level : levels.values()) {
      level.write(writer);
    }

    // All w:abstractNum elements come before any w:num, as the schema requires for the numbering
    // part.
    for (Integer numId : levels.keySet()) {
      writer.openTag("w:num", "w:numId", numId);
      writer.emptyTag("w:abstractNumId", "w:val", numId - 1);
      writer.openTag("/w:num");
    }
  }
}
