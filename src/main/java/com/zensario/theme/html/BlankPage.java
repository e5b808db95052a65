package com.zensario.theme.html;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

import org.apache.commons.lang3.StringUtils;

/**
 * A blank page div that can be given an optional label.
 * <p>
 * This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;div class="blank_page"&gt;
 *&lt;span class="blank_page_label theme_item" style="..."&gt;{label}&lt;/span&gt;
 *&lt;/div&gt;</code></pre>
 */
final class BlankPage extends BlockWriter {

  @Override
  protected void render(Style style) {
    String labelValue = null;
    if (style.hasProperty(PropertyType.LABEL)) {
      labelValue = style.getProperty(PropertyType.LABEL).getValue();
    }

    writeLine("<div class=\"blank_page\">");
    // The span is written only for a non-blank label, so a blank page without a label is an empty
    // div.
    if (StringUtils.isNotBlank(labelValue)) {
      writeFormattedLine("<span class=\"blank_page_label theme_item\" style=\"%s\">%s</span>",
          style.getCssOfSubstyle(StyleType.BLANK_PAGE_LABEL), labelValue);
    }
    writeLine("</div>");
  }

}
