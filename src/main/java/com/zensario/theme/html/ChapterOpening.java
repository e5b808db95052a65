package com.zensario.theme.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;

/**
 * Chapter opening with a heading, a paragraph and a code block, using the
 * heading and monospace font families when the style sets them.
 * <p>
 * This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;h1 style="..."&gt;{title}&lt;/h1&gt;
 *&lt;br/&gt;
 *&lt;p style="..."&gt;{text}&lt;/p&gt;
 *&lt;br/&gt;
 *&lt;pre style="..."&gt;{text}&lt;/pre&gt;</code></pre>
 */
final class ChapterOpening extends BlockWriter {

  @Override
  public String renderToString(Style style) {
    // The heading gets a larger font
    String demoStyle = style.toCss();
    // The appended size and heading font follow the base CSS, so they take precedence over the
    // same properties earlier in the string.
    String adjustedStyle = demoStyle + " font-size: 1.5em;";
    if (style.hasProperty(PropertyType.FONT_HEADING_FAMILY)) {
      adjustedStyle = adjustedStyle + " font-family: " + style.getValueOf(PropertyType.FONT_HEADING_FAMILY) + ";";
    }
    XmlWriter writer = new XmlWriter();
    writer.openTag("h1", "style", adjustedStyle).appendText(LocalizedPoemText.getTitle(getLocale())).openTag("/h1");
    writer.openTag("br");
    writer.openTag("p", "style", demoStyle).appendText(LocalizedPoemText.getVerseOne(getLocale())).openTag("/p");
    writer.openTag("br");
    // The monospace family is added to demoStyle only after the paragraph is written, so only the
    // pre block uses it.
    if (style.hasProperty(PropertyType.FONT_MONOSPACE_FAMILY)) {
      demoStyle = demoStyle + " font-family: " + style.getValueOf(PropertyType.FONT_MONOSPACE_FAMILY) + ";";
    }
    writer.openTag("pre", "style", demoStyle)
        .appendText(LocalizedPoemText.getSampleSource()).openTag("/pre");
    return writer.toString();
  }

}
