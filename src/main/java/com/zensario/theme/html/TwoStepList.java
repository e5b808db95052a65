package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * Two numbered steps, each in its own {@code div}.
 *
 * <p>This renderer will produce the following markup:</p>
 *
 * <pre><code>&lt;div class="step1" style="..."&gt;&lt;p class="step1_n"&gt;1&lt;/p&gt;&lt;p&gt;{title}&lt;/p&gt;&lt;/div&gt;
 *&lt;div class="step1" style="..."&gt;&lt;p class="step1_n"&gt;2&lt;/p&gt;&lt;p&gt;{title}&lt;/p&gt;&lt;/div&gt;</code></pre>
 */
final class TwoStepList extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    applyGeneralDefaults(style);
    writeFormattedLine("<div class=\"step1\" style=\"%s\"><p class=\"step1_n\">1</p><p>%s</p></div>", style.toCss(),
        LocalizedPoemText.getTitle(getLocale()));
    writeNextLink();
    writeFormattedLine("<div class=\"step1\" style=\"%s\"><p class=\"step1_n\">2</p><p>%s</p></div>", style.toCss(),
        LocalizedPoemText.getTitle(getLocale()));
  }

}
