package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * <code>p</code> element with no text.
 *
 * <p>This renderer transforms the following markup:</p>
 *
 * <pre><code>&lt;p style="%s"&gt;&lt;/p&gt;</code></pre>
 */
final class EmptyParagraph extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    writeFormattedLine("<p style=\"%s\"></p>", style.toCss());
  }

}
