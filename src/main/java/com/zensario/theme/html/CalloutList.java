package com.zensario.theme.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

/**
 * List of paragraphs, each starting with a numbered callout bullet.
 * <p>
 * This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;div class="callout_list" style="..."&gt;
 *&lt;p style="..."&gt;&lt;span class="callout bullet" style="..."&gt;{number}&lt;/span&gt;{text}&lt;/p&gt;
 *&lt;/div&gt;</code></pre>
 */
final class CalloutList extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    // Create only the properties from the CALLOUT style that are used in this
    // element
    StringBuilder buffer = new StringBuilder();
    // Only the background color and text color of the callout style are copied, so its other
    // properties never reach the bullets.
    Style calloutStyle = getStyle(StyleType.CALLOUT);
    if (calloutStyle != null) {
      CssProperty property = calloutStyle.getProperty(PropertyType.BACKGROUND_COLOR);
      if (property != null) {
        buffer.append(property.toCss()).append(";");
      }
      property = calloutStyle.getProperty(PropertyType.COLOR);
      if (property != null) {
        buffer.append(property.toCss()).append(";");
      }
    }
    String calloutStyleValue = buffer.toString();

    String[] bullets = LocalizedPoemText.getAuthorBios(getLocale());
    String styleValue = style.toCss();
    applyGeneralDefaults(style.getSubstyle(StyleType.CALLOUT_LIST1));
    String list1Style = style.getCssOfSubstyle(StyleType.CALLOUT_LIST1);

    XmlWriter writer = new XmlWriter()
        .openTag("div", "class", "callout_list", "style", styleValue);
    // Every second entry, starting at index 1
    for (int loop = 1; loop < bullets.length; loop += 2) {
      writer.openTag("p", "style", list1Style);
      writer.openTag("span", "class", "callout bullet",  "style", calloutStyleValue).appendInt(loop).openTag("/span");
      writer.appendText(bullets[loop]);
      writer.openTag("/p");
    }
    writer.openTag("/div");

    writeLine(writer.toString());
  }

}
