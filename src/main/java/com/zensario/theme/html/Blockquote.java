package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * {@code blockquote} element with no other distinguishing features.
 *
 * <p>This renderer transforms the following markup:</p>
 *
 * <pre><code>&lt;blockquote class="blockquote" style="..."&gt;{text}&lt;/blockquote&gt;</code></pre>
 */
final class Blockquote extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    applyGeneralDefaults(style);
    String text = LocalizedPoemText.getVerseTwo(getLocale());
    writeFormattedLine("<blockquote class=\"blockquote\" style=\"%s\">%s</blockquote>", style.toCss(), text);
  }

}
