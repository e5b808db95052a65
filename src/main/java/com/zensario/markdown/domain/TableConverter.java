/*
 * Converts an HTML table fragment into a pipe-delimited markdown table. Regexes pull the caption,
 * then the rows of the first thead, tbody and tfoot. Each cell's content is unwrapped from one
 * enclosing div, as TableBlock writes it, then converted by HtmlToMarkdown and escaped. The header
 * comes from thead or else the first tbody row, tfoot rows follow the data, and every row is
 * padded to the widest one. Fragments the format can't express come back as the original HTML.
 */
package com.zensario.markdown.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts HTML table elements into their markdown counterparts.
 *
 */
public final class TableConverter {

    private static final Pattern captionPattern
        = Pattern.compile("<caption(?:\\s[^>]*)?>(.*?)</caption>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern theadPattern
        = Pattern.compile("<thead(?:\\s[^>]*)?>(.*?)</thead>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern tbodyPattern
        = Pattern.compile("<tbody(?:\\s[^>]*)?>(.*?)</tbody>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern tfootPattern
        = Pattern.compile("<tfoot(?:\\s[^>]*)?>(.*?)</tfoot>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern rowPattern
        = Pattern.compile("<tr(?:\\s[^>]*)?>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * The backreference makes the closing tag match the opening th or td; group 3 is the cell
     * content.
     */
    private static final Pattern cellPattern
        = Pattern.compile("<(t[dh])(\\s[^>]*)?>(.*?)</\\1>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * The greedy group runs to the last "</div>", so a div unwraps only when it encloses the whole
     * cell, e.g. "<div>a</div>" gives "a".
     */
    private static final Pattern divPattern
        = Pattern.compile("^\\s*<div(?:\\s[^>]*)?>(.*)</div>\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Matches both colspan and rowspan with a quoted digit value anywhere in the fragment.
     */
    private static final Pattern colspanPattern
        = Pattern.compile("(?:col|row)span=\"(\\d+)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Converts an HTML {@code <table>} fragment to its markdown-table equivalent.
     *
     * <p>
     * Returns the input unchanged when the fragment is blank, contains no
     * headers/body rows the exporter can use, or uses colspan/rowspan
     * (markdown table syntax has no representation for merged cells).
     */
    public static String toMarkdown(final String html) {
        if (StringUtils.isBlank(html)) {
            return html;
        }

        // Any span above 1 aborts the conversion; span="1" is allowed.
        if (hasColspan(html)) {
            return html;
        }

        String caption = null;
        Matcher captionMatcher = captionPattern.matcher(html);

        if (captionMatcher.find()) {
            // The caption is converted and trimmed here, then written in bold on its own line
            // above the table.
            caption = HtmlToMarkdown.toMarkdown(captionMatcher.group(1)).trim();
        }

        // extractRows reads only the first section of each kind, so a second tbody is ignored.
        List<List<String>> theadRows = extractRows(html, theadPattern);
        List<List<String>> tbodyRows = extractRows(html, tbodyPattern);
        List<List<String>> tfootRows = extractRows(html, tfootPattern);
        List<String> headerRow;
        List<List<String>> dataRows = new ArrayList<>();

        if (!theadRows.isEmpty()) {
            headerRow = theadRows.get(0);
            dataRows.addAll(tbodyRows);
        } else if (!tbodyRows.isEmpty()) {
            headerRow = tbodyRows.get(0);

            if (tbodyRows.size() > 1) {
                dataRows.addAll(tbodyRows.subList(1, tbodyRows.size()));
            }
        } else {
            return html;
        }

        // Footer rows go after the body rows, since markdown has no footer section.
        dataRows.addAll(tfootRows);

        // The width is the widest row: a 2-cell header with a 3-cell data row gives 3 columns, and
        // the header gets one empty cell.
        int columns = headerRow.size();

        for (List<String> row : dataRows) {
            columns = Math.max(columns, row.size());
        }

        // Zero columns means no cells anywhere, e.g. a thead holding only an empty tr.
        if (columns == 0) {
            return html;
        }

        // Build markdown output
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(caption)) {
            sb.append("**").append(caption).append("**\n\n");
        }

        appendRow(sb, headerRow, columns);
        // The separator has one " --- |" per column, e.g. "| --- | --- |" for two columns; cell
        // alignment is not carried over.
        sb.append('|');

        for (int i = 0; i < columns; i++) {
            sb.append(" --- |");
        }

        sb.append('\n');

        for (List<String> row : dataRows) {
            appendRow(sb, row, columns);
        }

        // Trim trailing whitespace/newline.
        int end = sb.length();

        // Drops the final newline left by the last appendRow.
        while (end > 0 && Character.isWhitespace(sb.charAt(end - 1))) {
            end--;
        }

        return sb.substring(0, end);
    }

    private static boolean hasColspan(final String html) {
        Matcher matcher = colspanPattern.matcher(html);

        while (matcher.find()) {
            try {
                // Values too large for an int raise NumberFormatException and are skipped rather
                // than treated as spans.
                if (Integer.parseInt(matcher.group(1)) > 1) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        return false;
    }

    private static List<List<String>> extractRows(final String html, final Pattern sectionPattern) {
        List<List<String>> rows = new ArrayList<>();
        Matcher sectionMatcher = sectionPattern.matcher(html);

        if (!sectionMatcher.find()) {
            return rows;
        }

        String sectionContent = sectionMatcher.group(1);
        Matcher trMatcher = rowPattern.matcher(sectionContent);

        // A tr with no th or td still adds an empty row, which appendRow pads to the full width.
        while (trMatcher.find()) {
            List<String> cells = new ArrayList<>();
            Matcher tdMatcher = cellPattern.matcher(trMatcher.group(1));

            while (tdMatcher.find()) {
                String cellHtml = tdMatcher.group(3);
                Matcher divMatcher = divPattern.matcher(cellHtml);

                if (divMatcher.matches()) {
                    cellHtml = divMatcher.group(1);
                }

                cells.add(escapeCell(HtmlToMarkdown.toMarkdown(cellHtml)));
            }

            rows.add(cells);
        }

        return rows;
    }

    /**
     * Missing cells are written as empty, so each row has exactly columns entries.
     */
    private static void appendRow(final StringBuilder sb, final List<String> cells, final int columns) {
        sb.append('|');

        for (int i = 0; i < columns; i++) {
            sb.append(' ');
            sb.append(i < cells.size() ? cells.get(i) : "");
            sb.append(" |");
        }

        sb.append('\n');
    }

    private static String escapeCell(final String text) {
        if (text == null) {
            return "";
        }

        // Pipes are escaped so they don't split the cell, and newlines become spaces because a
        // markdown row must stay on one line; null gives "".
        return text.replace("|", "\\|").replace("\n", " ").trim();
    }

}
