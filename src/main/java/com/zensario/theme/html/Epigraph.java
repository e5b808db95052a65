package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * {@code blockquote} element that is used as an epigraph.
 *
 * <p>This renderer transforms the following markup:</p>
 *
 * <pre><code>&lt;blockquote class="epigraph" style="..."&gt;{text}&lt;/blockquote&gt;</code></pre>
 */
final class Epigraph extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    applyGeneralDefaults(style);
    String text = LocalizedPoemText.getVerseTwo(getLocale());
    writeFormattedLine("<blockquote class=\"epigraph\" style=\"%s\">%s</blockquote>", style.toCss(), text);
  }

}
