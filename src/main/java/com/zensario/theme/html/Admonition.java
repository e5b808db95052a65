package com.zensario.theme.html;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

/**
 * {@code div} element where an optional inner {@code p} element may
 * have an independent style from the {@code div}.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;div class="admonition" style="..."&gt;
 *&lt;p style="..."&gt;{label}&lt;/p&gt;
 *&lt;p&gt;{text}&lt;/p&gt;
 *&lt;/div&gt;</code></pre>
 */
final class Admonition extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    applyGeneralDefaults(style);
    StringBuilder buffer = new StringBuilder();
    buffer.append(String.format("<div class=\"admonition\" style=\"%s\">", style.toCss()));

    // Only these four types get a label paragraph; any other type renders just the div and the
    // text.
    final StyleType labelStyle;
    switch (style.getType()) {
      case NOTE:
        labelStyle = StyleType.NOTE_LABEL;
        break;
      case TIP:
        labelStyle = StyleType.TIP_LABEL;
        break;
      case CAUTION:
        labelStyle = StyleType.CAUTION_LABEL;
        break;
      case BOX:
        labelStyle = StyleType.BOX_LABEL;
        break;
      default:
        labelStyle = null;
    }
    if (labelStyle != null) {
      Style labelSubstyle = style.getSubstyle(labelStyle);
      applyGeneralDefaults(labelSubstyle);
      String label;
      // The box label comes from the translations rather than from the style
      if (labelStyle == StyleType.BOX_LABEL) {
        label = I18n.translate("label.box");
      } else {
        label = labelSubstyle.getStringValue(PropertyType.LABEL);
      }
      // A missing label drops the label paragraph but keeps the text.
      if (label != null) {
        buffer.append(String.format("<p style=\"%s\">%s</p>", labelSubstyle.toCss(), label));
      }
    }

    String poem = LocalizedPoemText.getVerseTwo(getLocale());
    buffer.append(String.format("<p>%s</p></div>", poem));
    writeLine(buffer.toString());
  }

}
