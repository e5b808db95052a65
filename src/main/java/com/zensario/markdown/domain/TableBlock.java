/*
 * Renders a pipe-delimited markdown table as HTML. The first line gives the header cells, the
 * second gives the alignment markers, and the rest are body rows. Rows are split by splitRow and
 * splitCells, and appendCell escapes each cell through InlineHtmlConverter.toSafeHtml and wraps it
 * in a div inside th or td. With fewer than two lines the stored text is empty.
 */
package com.zensario.markdown.domain;

import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

final class TableBlock extends MarkdownBlock {

    TableBlock(final List<String> blockRange) {
        super(StyleType.TABLE);

        String html = "";

        // A header line and a separator line are both needed; otherwise html stays "".
        if (blockRange.size() >= 2) {
            List<String> headers = splitRow(blockRange.get(0));
            String separatorLine = blockRange.get(1);

            // The header fixes the column count: body rows with fewer cells are padded with "" and
            // extra cells are dropped.
            int columnCount = headers.size();
            List<String> alignMarkers = splitRow(separatorLine);

            // Determine alignment: 0=default(left), 1=center, 2=right
            int[] alignment = new int[columnCount];

            for (int i = 0; i < columnCount; i++) {
                if (i < alignMarkers.size()) {
                    String marker = alignMarkers.get(i).trim();
                    boolean leftColon = marker.startsWith(":");
                    boolean rightColon = marker.endsWith(":");

                    // ":---:" gives center (1), "---:" gives right (2), and ":---" or "---" gives
                    // left (0); columns without a marker keep the array default of 0.
                    if (leftColon && rightColon) {
                        alignment[i] = 1;
                    } else if (rightColon) {
                        alignment[i] = 2;
                    } else {
                        alignment[i] = 0;
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            // The class name carries the column count, e.g. "column_count_3" for three headers.
            sb.append("<table class=\"table column_count_").append(headers.size()).append("\">");
            sb.append("<caption></caption>");
            sb.append("<thead><tr>");

            for (int i = 0; i < headers.size(); i++) {
                String value = headers.get(i);
                appendCell(sb, "th", value, alignment, i);
            }

            sb.append("</tr></thead>");
            sb.append("<tbody>");

            for (int r = 2; r < blockRange.size(); r++) {
                String row = blockRange.get(r).trim();

                // Rows made only of pipes, spaces, colons, underscores and dashes are skipped, so
                // a repeated separator line yields no row; a blank line does not match and becomes
                // a row of empty cells.
                if (row.matches("^[|\\s:_-]+$")) {
                    continue;
                }

                List<String> cells = splitRow(blockRange.get(r));
                sb.append("<tr>");

                for (int c = 0; c < columnCount; c++) {
                    String cellValue = c < cells.size() ? cells.get(c) : "";
                    appendCell(sb, "td", cellValue, alignment, c);
                }

                sb.append("</tr>");
            }

            sb.append("</tbody>");
            sb.append("</table>");

            html = sb.toString();
        }

        setText(html);
    }

    private static void appendCell(final StringBuilder builder, final String tag,
        final String value, final int[] alignment, final int index) {

        // An index past the alignment array falls back to left alignment, which adds no style
        // attribute.
        int align = index < alignment.length ? alignment[index] : 0;
        builder.append("<").append(tag);

        if (align == 1) {
            builder.append(" style=\"text-align:center\"");
        } else if (align == 2) {
            builder.append(" style=\"text-align:right\"");
        }

        builder.append("><div>");
        builder.append(InlineHtmlConverter.toSafeHtml(value.trim()));
        builder.append("</div></").append(tag).append(">");
    }

    /**
     * Strips one leading and one trailing pipe before splitting, so "| a | b |" gives ["a", "b"]
     * rather than empty edge cells.
     */
    private List<String> splitRow(final String line) {
        List<String> result = new ArrayList<>();
        String content = line.trim();

        if (content.startsWith("|")) {
            content = content.substring(1);
        }

        if (content.endsWith("|")) {
            content = content.substring(0, content.length() - 1);
        }

        List<String> rawCells = splitCells(content);

        for (String raw : rawCells) {
            result.add(raw.trim());
        }

        return result;
    }

    /**
     * Splits on unescaped pipes outside backtick code spans. Each backtick toggles code mode, so
     * "`a|b`" stays one cell. "\|" becomes a literal pipe, with its backslash dropped, even inside
     * code.
     */
    private static List<String> splitCells(final String content) {
        List<String> cells = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inCode = false;

        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);

            if (ch == '`') {
                inCode = !inCode;
                current.append(ch);
            } else if (ch == '\\' && i + 1 < content.length() && content.charAt(i + 1) == '|') {
                current.append('|');
                i++;
            } else if (ch == '|' && !inCode) {
                cells.add(current.toString());
                current = new StringBuilder();
            } else {
                current.append(ch);
            }
        }

        // The last cell is always added, so n separators give n + 1 cells and "" gives one empty
        // cell.
        cells.add(current.toString());
        return cells;
    }

}
