package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * {@code pre} element showing a sample command line.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;pre class="command" style="..."&gt;{text where line breaks matter}&lt;/pre&gt;</code></pre>
 */
final class CommandBlock extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    applyGeneralDefaults(style);
    String text = LocalizedPoemText.getJavaProcessCommand();
    writeFormattedLine("<pre class=\"command\" style=\"%s\">%s</pre>", style.toCss(), text);
  }

}
