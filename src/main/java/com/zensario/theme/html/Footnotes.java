/*
 * Writes a rule followed by an ordered list of the locale's quotes as footnotes, with each item
 * styled by the footnote item substyle.
 */
package com.zensario.theme.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.HrStyleBuilder;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

/**
 * Formatted footnotes.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;hr style="..."/&gt;
 *&lt;ol class="footnote"&gt;
 *&lt;li style="..."&gt;{footnote}&lt;/li&gt;
 *&lt;li style="..."&gt;{footnote}&lt;/li&gt;
 *...
 *&lt;/ol&gt;</code></pre>
 */
final class Footnotes extends BlockWriter {

  /**
   * Overrides render and writes the previous link first; the rule's CSS comes from HrStyleBuilder
   * over the whole style, and the rule and list are written as one line.
   */
  @Override
  protected void render(Style style) {
    applyGeneralDefaults(style.getSubstyle(StyleType.FOOTNOTE_ITEM));
    writePreviousLink();
    XmlWriter writer = new XmlWriter();
    String hrStyle = new HrStyleBuilder().build(style);
    writer.openTag("hr", "style", hrStyle);
    String itemStyle = style.getCssOfSubstyle(StyleType.FOOTNOTE_ITEM);
    writer.openTag("ol", "class", "footnote");
    for (final String footnote : LocalizedPoemText.getQuotes(getLocale())) {
      writer.openTag("li", "style", itemStyle).appendText(footnote).openTag("/li");
    }
    writer.openTag("/ol");
    writeLine(writer.toString());
  }

}
