/*
 * Writes a styled sample table as HTML, emitting each line through the inherited write methods of
 * BlockWriter. renderBody first applies general defaults to the caption and cell substyles. It
 * then widens the table to fill the space its left and right margins leave, and writes a numbered
 * or plain caption. One set of header cells is repeated in both thead and tfoot around three fixed
 * body rows. renderHeaderCell and renderCell read their substyle CSS again on each call, so every
 * cell of one kind gets the same style.
 */
package com.zensario.theme.html;

import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Styled sample table of web browsers.
 *
 * <p>This renderer will transform the following markup:</p>
 *
 * <pre><code>&lt;table style="..."&gt;
 *&lt;caption style="..."&gt;Web Browser&lt;/caption&gt;
 *&lt;thead style="..."&gt;
 *&lt;tr style="..."&gt;
 *&lt;th style="..."&gt;&lt;p&gt;Browser Name&lt;/p&gt;&lt;/th&gt;
 *&lt;th style="..."&gt;&lt;p&gt;Company&lt;/p&gt;&lt;/th&gt;
 *&lt;th style="..."&gt;&lt;p&gt;URL&lt;/p&gt;&lt;/th&gt;
 *&lt;th style="..."&gt;&lt;p&gt;Version&lt;/p&gt;&lt;/th&gt;
 *&lt;/tr&gt;
 *&lt;/thead&gt;
 *&lt;tbody&gt;
 *  &lt;tr style="..."&gt;
 *  &lt;td style="..."&gt;&lt;p&gt;{data}&lt;/p&gt;&lt;/td&gt;
 *  &lt;td style="..."&gt;&lt;p&gt;{data}&lt;/p&gt;&lt;/td&gt;
 *  &lt;td style="..."&gt;&lt;p&gt;{data}&lt;/p&gt;&lt;/td&gt;
 *  &lt;td style="..."&gt;&lt;p&gt;{data}&lt;/p&gt;&lt;/td&gt;
 *  &lt;/tr&gt;
 *&lt;/tbody&gt;
 *&lt;tfoot style="..."&gt;
 *&lt;tr style="..."&gt;
 *    &lt;th style="..."&gt;&lt;p&gt;Browser Name&lt;/p&gt;&lt;/th&gt;
 *    &lt;th style="..."&gt;&lt;p&gt;Company&lt;/p&gt;&lt;/th&gt;
 *    &lt;th style="..."&gt;&lt;p&gt;URL&lt;/p&gt;&lt;/th&gt;
 *    &lt;th style="..."&gt;&lt;p&gt;Version&lt;/p&gt;&lt;/th&gt;
 *&lt;/tr&gt;
 *&lt;/tfoot&gt;
 *&lt;/table&gt;</code></pre>
 */
final class BrowserTable extends BlockWriter {

  @Override
  protected void renderBody(Style style) {
    // Apply general stylesheet defaults to the caption and cell styles
    applyGeneralDefaults(style.getSubstyle(StyleType.TABLE_CAPTION));
    // Defaults go onto these substyles before any of them is turned into CSS below, including
    // inside renderHeaderCell and renderCell.
    applyGeneralDefaults(style.getSubstyle("header_cell"));
    applyGeneralDefaults(style.getSubstyle("cell"));

    String tableStyle = style.toCss();
    String marginLeft = null;
    String marginRight = null;
    if (style.hasProperty(PropertyType.MARGIN_LEFT)) {
      marginLeft = style.getProperty(PropertyType.MARGIN_LEFT).getValue();
      // A blank margin value counts as absent, so it is left out of calc and does not prevent the
      // plain 100% width.
      if (StringUtils.isBlank(marginLeft)) {
        marginLeft = null;
      }
    }
    if (style.hasProperty(PropertyType.MARGIN_RIGHT)) {
      marginRight = style.getProperty(PropertyType.MARGIN_RIGHT).getValue();
      if (StringUtils.isBlank(marginRight)) {
        marginRight = null;
      }
    }
    String adjustedTableStyle;
    // With no margins the table takes the full width. Otherwise each margin is subtracted inside
    // calc: a left margin of 1em and a right margin of 2em append a calc that subtracts 1em and
    // then 2em from 100%, so the table and its margins together still fit the container.
    if ((marginLeft == null) && (marginRight == null)) {
      adjustedTableStyle = tableStyle + " width: 100%;";
    } else {
      StringBuilder buffer = new StringBuilder(tableStyle).append("width: calc(100% ");
      if (marginLeft != null) {
        buffer.append(" - ").append(marginLeft);
      }
      if (marginRight != null) {
        buffer.append(" - ").append(marginRight);
      }
      buffer.append(");");
      adjustedTableStyle = buffer.toString();
    }
    String headerStyle = style.getCssOfSubstyle("header");
    String headerRowStyle = style.getCssOfSubstyle("header_row");
    String rowStyle = style.getCssOfSubstyle("row");

    writeFormattedLine("<table style=\"%s\">", adjustedTableStyle);

    {
      Style caption = style.getSubstyle(StyleType.TABLE_CAPTION);
      // formatAndAdvance returns the caption's formatted number and advances the context; a blank
      // result selects the caption without a number span.
      NumberingContext context = NumberingContext.createDefaultContext();
      String number = caption.getNumbering().formatAndAdvance(context);
      // Without a number the caption shows only its text
      if (StringUtils.isBlank(number)) {
        writeFormattedLine("<caption style=\"%s\">Web Browser</caption>", caption.toCss());
      } else {
        // The number is wrapped in its own span, styled by getNumberingStyle, ahead of the caption
        // text.
        writeFormattedLine("<caption style=\"%s\"><span class=\"table_caption_n\" style=\"%s\">%s</span>Web Browser" +
            "</caption>", caption.toCss(), getNumberingStyle(caption), number);
      }
    }

    writeFormattedLine("<thead style=\"%s\">", headerStyle);
    writeFormattedLine("<tr style=\"%s\">", headerRowStyle);
    renderHeaderCell(style, "Browser Name");
    renderHeaderCell(style, "Company");
    renderHeaderCell(style, "URL");
    renderHeaderCell(style, "Version");
    writeLine("</tr>");
    writeLine("</thead>");
    writeLine("<tbody>");
    // Each row holds exactly four values, read by index 0 to 3 in the column order of the header
    // cells.
    String[][] rows = {
        {"Firefox Browser", "Mozilla", "https://www.mozilla.com/firefox", "3.6.8"},
        {"Safari Browser", "Apple", "https://www.apple.com/safari", "4.05"},
        {"Chrome Browser", "Google", "https://www.google.com/chrome", "4.05"}
    };
    for (final String[] row : rows) {
      writeFormattedLine("<tr style=\"%s\">", rowStyle);
      renderCell(style, row[0]);
      renderCell(style, row[1]);
      renderCell(style, row[2]);
      renderCell(style, row[3]);
      writeLine("</tr>");
    }
    writeLine("</tbody>");
    // The footer repeats the header's section style, row style and cell labels.
    writeFormattedLine("<tfoot style=\"%s\">", headerStyle);
    writeFormattedLine("<tr style=\"%s\">", headerRowStyle);
    renderHeaderCell(style, "Browser Name");
    renderHeaderCell(style, "Company");
    renderHeaderCell(style, "URL");
    renderHeaderCell(style, "Version");
    writeLine("</tr>");
    writeLine("</tfoot>");
    writeLine("</table>");
  }

  /**
   * Reads the header_cell substyle CSS on every call and wraps the text in a p inside a th.
   */
  private void renderHeaderCell(Style style, String text) {
    String cssStyle = style.getCssOfSubstyle("header_cell");
    writeFormattedLine("<th style=\"%s\"><p>%s</p></th>", cssStyle, text);
  }

  private void renderCell(Style style, String text) {
    String cssStyle = style.getCssOfSubstyle("cell");
    writeFormattedLine("<td style=\"%s\"><p>%s</p></td>", cssStyle, text);
  }

}
