/*
 * Writes a definition list whose terms and descriptions are alternating entries of the locale's
 * author bios, with each pair using the term and description substyles.
 */
package com.zensario.theme.html;

import com.zensario.theme.Style;

/**
 * Definition list (Q&amp;A) with no specific features.
 *
 * <p>This renderer transforms the following markup:</p>
 *
 * <pre><code>&lt;dl class="definition_list" style="..."&gt;
 *&lt;dt style="..."&gt;{question}&lt;/dt&gt;
 *&lt;dd style="..."&gt;{answer}&lt;/dd&gt;
 *&lt;/dl&gt;</code></pre>
 */
final class DefinitionList extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    String[] questions = LocalizedPoemText.getAuthorBios(getLocale());
    String styleValue = style.toCss();
    applyGeneralDefaults(style.getSubstyle("term"));
    applyGeneralDefaults(style.getSubstyle("description"));
    String termStyle = style.getCssOfSubstyle("term");
    String descriptionStyle = style.getCssOfSubstyle("description");

    writeFormattedLine("<dl class=\"definition_list\" style=\"%s\">", styleValue);
    // Entries are consumed in pairs, so the array needs an even length: with four entries, indexes
    // 0 and 2 become terms and indexes 1 and 3 their descriptions.
    for (int index = 0; index < questions.length; index += 2) {
      writeFormattedLine("<dt style=\"%s\">%s</dt>", termStyle, questions[index]);
      writeFormattedLine("<dd style=\"%s\">%s</dd>", descriptionStyle, questions[index + 1]);
    }
    writeLine("</dl>");
  }

}
