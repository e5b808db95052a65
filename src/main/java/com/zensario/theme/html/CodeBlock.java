package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * {@code pre} element showing sample source code.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;pre class="code" style="..."&gt;{text}&lt;/pre&gt;</code></pre>
 */
final class CodeBlock extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    applyGeneralDefaults(style);
    String text = LocalizedPoemText.getSampleSource();
    writeFormattedLine("<pre class=\"code\" style=\"%s\">%s</pre>", style.toCss(), text);
  }

}
