package com.zensario.theme.html;

import com.zensario.theme.Style;
import com.zensario.theme.StyleType;

/**
 * Sentence of sample text in which one inline element carries the style.
 *
 * <p>The renderer will produce markup like the following:</p>
 *
 * <pre><code>Up where the seasons pass, &lt;{tag} style="..."&gt;the sky&lt;/{tag}&gt; is filled with autumn.</code></pre>
 */
final class SampleText extends BlockWriter {

  @Override
  public String renderToString(Style style) {
    String template;
    String tagName;

    StyleType styleType = style.getType();
    // Inline formatted sample text
    if (styleType == StyleType.CALLOUT) {
      tagName = "span";
      // Any language other than English gets the Korean sample sentence.
      if ("en".equals(getLocale().getLanguage())) {
        // Use a callout bullet here instead of text
        template = "Up where the seasons pass, <%1$s class=\"callout\" style=\"%2$s\">1</%1$s>the sky is filled with " +
            "autumn.";
      } else {
        template = "계절이 지나가는 <%1$s class=\"callout\" style=\"%2$s\">1</%1$s>하늘에는 가을로 가득 차있읍니다.";
      }
    } else if (styleType == StyleType.FOOTNOTE_NUM) {
      tagName = "sup";
      if ("en".equals(getLocale().getLanguage())) {
        // Use a footnote marker here instead of text
        template = "Up where the seasons pass, the sky<%1$s class=\"footnote\" style=\"%2$s\">1</%1$s> is filled with " +
            "autumn.";
      } else {
        template = "계절이 지나가는 하늘<%1$s class=\"footnote\" style=\"%2$s\">1</%1$s>에는 가을로 가득 차있읍니다.";
      }
    } else {
      // Other types use the HTML tag their style type names, so the sample shows the element the
      // style targets.
      tagName = style.getType().getHtmlTag();
      if ("en".equals(getLocale().getLanguage())) {
        template = "Up where the seasons pass, <%1$s style=\"%2$s\">the sky</%1$s> is filled with autumn.";
      } else {
        template = "계절이 지나가는 <%1$s style=\"%2$s\">하늘에는</%1$s> 가을로 가득 차있읍니다.";
      }
    }

    // Defaults are applied before toCss so the generated inline style includes them.
    applyGeneralDefaults(style);
    return String.format(template, tagName, style.toCss());
  }

}
