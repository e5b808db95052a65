/*
 * Builds markup in one growing buffer: tag methods take a tag name followed by attribute
 * name/value pairs, text methods add strings as given, and each method returns the writer so calls
 * chain. Every write passes through appendRaw, and toString or length read the buffer as it
 * stands.
 */
package com.zensario.base.tool.text;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class XmlWriter {
  private final StringBuilder buffer = new StringBuilder();

  // values: tag name followed by attribute name/value pairs
  public final XmlWriter openTag(Object... values) {
    // The tag name plus whole pairs makes an odd count, so an even count means some attribute name
    // lacks its value.
    if (values.length % 2 == 0) {
      throw new IllegalArgumentException();
    }
    String tagName = values[0].toString();

    int j;

    appendRaw("<" + tagName);
    for (j = 1; j < values.length; ) {
      Object v = values[j + 1];

      // A null or blank value drops the whole attribute, so openTag("a", "href", "") writes no
      // href.
      if (v != null && StringUtils.isNotBlank(v.toString())) {
        appendRaw(" " + values[j] + "=\"" + v + "\"");
      } else if (tagName.equals("option") && "value".equals(values[j])) {
        // an option keeps its value attribute even when it is empty
        appendRaw(" " + values[j] + "=\"\"");
      }

      j += 2;
    }

    // Void elements are closed in place; any other tag is left open for its content.
    if (TextUtils.isVoidElement(tagName)) {
      appendRaw(" />");
    } else {
      appendRaw(">");
    }

    return this;
  }

  // opens each space-separated tag name of the first value in turn; further values are ignored
  public final XmlWriter openNestedTags(Object... values) {
    if (values.length % 2 == 0);

    // For "ul li" this writes <ul><li>, the first name just below and the rest in the later loop.
    String[] parts = values[0].toString().split(" ");

    String tagName = parts[0];

    int j;

    appendRaw("<" + tagName);
    for (j = 1; j < values.length; j += 2);

    appendRaw(">");

    for (j = 1; j < parts.length; j++) {
      appendRaw("<" + parts[j] + ">");
    }

    return this;
  }

  public final XmlWriter emptyTag(Object... values) {
    if (values.length % 2 == 0) {
      throw new IllegalArgumentException();
    }
    String tagName = values[0].toString();

    int j;

    appendRaw("<" + tagName);
    for (j = 1; j < values.length; ) {
      Object v = values[j + 1];

      // Unlike openTag, a blank value is never kept, even for option, and the tag always closes
      // itself.
      if (v != null && StringUtils.isNotBlank(v.toString())) {

        appendRaw(" " + values[j] + "=\"" + values[j + 1] + "\"");
      }

      j += 2;
    }

    appendRaw(" />");

    return this;
  }

  /**
   * The translation goes through appendText, so a null result writes nothing.
   */
  public final XmlWriter appendI18n(String text) {
    return appendText(I18n.translate(text));
  }

  public final XmlWriter appendInt(int value) {
    return appendText(Integer.toString(value));
  }

  public final XmlWriter appendText(String text) {
    if (text == null) {
      return this;
    }
    appendRaw(text);
    return this;
  }

  public final XmlWriter appendObject(Object object) {
    if (object == null) {
      return this;
    }
    appendRaw(object.toString());
    return this;
  }

  public final XmlWriter appendCData(String text) {
    if (text == null) {
      return this;
    }

    appendRaw("<![CDATA[");

    // Escaping runs before the split below, which then searches the escaped text.
    text = AppUtils.pageHelper.escapeCData(text);

    int length = text.length();

    int index = 0;
    while (true) {
      int next = text.indexOf("]]>", index);
      if (next == -1) {
        break;
      }

      // a "]]>" inside the text would end the section early, so it is split across two sections
      appendRaw(text.substring(index, next));

      // For "a]]>b" the whole output is <![CDATA[a]]>]]<![CDATA[>b]]>.
      appendRaw("]]>]]<![CDATA[>");

      index = next + 3;
    }

    // Writes the tail after the last match; an empty string still yields an empty section.
    if (index < length) {
      appendRaw(text.substring(index, length));
    }

    appendRaw("]]>");

    return this;
  }

  public final XmlWriter appendHtml(String text) {
    if (text == null) {
      return this;
    }
    return appendText(TextMode.HTML.get(text));
  }

  /**
   * Every method funnels its output here, so a subclass overriding this sees each write.
   */
  protected void appendRaw(String value) {
    this.buffer.append(value);
  }

  public int length() {
    return this.buffer.length();
  }

  @Override
  public String toString() {
    return this.buffer.toString();
  }
}
