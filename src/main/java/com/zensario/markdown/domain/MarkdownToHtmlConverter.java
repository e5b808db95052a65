/*
 * Turns a Markdown string into a list of HTML block strings, one string per block, by walking the
 * input lines with a single index. convert looks at how each non-blank trimmed line starts and
 * picks one branch: fenced code, alert, heading, pipe table, raw HTML table, list, blockquote,
 * image, definition list or paragraph. A branch that reads several lines leaves the index on the
 * last line it used, so the shared increment at the bottom of the loop moves past it. Inline text
 * goes through InlineHtmlConverter.toSafeHtml, code and fence headers through escapeHtml, and raw
 * tables through toSafeTableHtml.
 */
package com.zensario.markdown.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; everything it shares is the static compiled patterns and tag set.
 */
public final class MarkdownToHtmlConverter {

    /**
     * Matches a "> [!TYPE]" marker at the start of a line, ignoring case, for six named types
     * only.
     */
    private static final Pattern ALERT_PATTERN = Pattern.compile("^>\\s*\\[!(NOTE|TIP|CAUTION|WARNING|INFO|ERROR)]", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the leading whitespace, group 2 the marker (digits with a dot, or one of *, + and
     * -), group 3 the text; whitespace is required after the marker, so "-item" is not a list
     * item.
     */
    private static final Pattern LIST_ITEM_PATTERN = Pattern.compile("^(\\s*)(\\d+\\.|[*+-])\\s+(.*)$");
    /**
     * Group 1 is the tag name with an optional leading slash; group 2 is everything up to the next
     * ">".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<(/?[a-zA-Z0-9]+)([^>]*)>");
    /**
     * Lowercase tag names that toSafeTableHtml keeps as tags; p and pre are listed because convert
     * wraps raw table cell text in them before sanitizing.
     */
    private static final Set<String> TABLE_TAGS = Set.of("table", "caption", "colgroup", "col", "thead", "tbody", "tfoot",
            "tr", "th", "td", "p", "pre");

    public MarkdownToHtmlConverter() {}

    /**
     * Returns an empty list for null or empty input; blank lines produce no element.
     */
    public final List<String> convert(String markdownText) {
        if (markdownText == null || markdownText.isEmpty())
            return Collections.emptyList();

        List<String> elements = new ArrayList<>();
        // Accepts LF or CRLF endings; String.split drops trailing empty strings.
        String[] lines = markdownText.split("\\r?\\n");
        int i = 0;
        while(i < lines.length) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                i++;
                continue;
            }
            if (trimmed.startsWith("```")) {
                // "java:Main.java" gives type "java" and title "Main.java"; "java" gives only a
                // type; ":Notes" keeps type "none". Text beside the colon is not trimmed.
                String header = lines[i].trim().substring(3).trim();
                String type = "none";
                String title = null;

                if (header.contains(":")) {
                    // The limit of 2 keeps any later colons inside the title.
                    String[] parts = header.split(":", 2);
                    if (parts.length == 2) {
                        if (StringUtils.isNotBlank(parts[0])) {
                            type = parts[0];
                        }
                        if (StringUtils.isNotBlank(parts[1])) {
                            title = parts[1];
                        }
                    }
                }
                // Handle cases with no colon (just a type)
                else if (!header.isEmpty()) {
                    type = header;
                }

                // 2. Content Accumulation
                StringBuilder codeContent = new StringBuilder();
                // Lines are taken raw until a closing fence; with no closing fence the block runs
                // to the end of the input.
                i++;
                while (i < lines.length && !lines[i].trim().startsWith("```")) {
                    codeContent.append(lines[i]).append("\n");
                    i++;
                }

                // 3. HTML Generation (Assumes "code" class wrapper)
                StringBuilder codeBuilder = new StringBuilder();
                codeBuilder.append(String.format("<div class=\"code\" data-language=\"%s\">", escapeHtml(type)));
                if (title != null) {
                    codeBuilder.append("<p>").append(escapeHtml(title)).append("</p>");
                }
                // Trimming the whole content drops leading blank lines and the first line's
                // indentation, while inner indentation is kept.
                codeBuilder.append("<pre>").append(escapeHtml(codeContent.toString().trim())).append("</pre>")
                .append("</div>");
                // The index now rests on the closing fence, which the shared increment skips.
                elements.add(codeBuilder.toString());
            }
            else if (trimmed.startsWith("> [!") || ALERT_PATTERN.matcher(trimmed).find()) {
                Matcher matcher = ALERT_PATTERN.matcher(lines[i].trim());
                // Only tip and caution keep their own class; "> [!WARNING]" and every other type
                // yields class "note".
                String alertType = "note";
                if (matcher.find()) {
                    String typeGroup = matcher.group(1).toLowerCase();
                    if (typeGroup.equals("tip") || typeGroup.equals("caution")) {
                        alertType = typeGroup;
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("<div class=\"%s\">", alertType));

                // Every following line starting with ">" joins the alert, including plain quote
                // lines; a blank line ends it.
                while (i < lines.length && lines[i].trim().startsWith(">")) {
                    String content = lines[i].trim();
                    // Removes a marker on any line, matching lazily up to the first "]".
                    content = content.replaceAll("^>\\s*\\[!.*?]", "");
                    content = content.replaceAll("^>\\s*", "").trim();
                    if (!content.isEmpty()) {
                        sb.append("<p>").append(InlineHtmlConverter.toSafeHtml(content)).append("</p>");
                    }
                    i++;
                }
                sb.append("</div>");
                elements.add(sb.toString());
                // Steps back so the line that stopped the loop is handled by the next pass after
                // the shared increment.
                i--;
            }
            else if (trimmed.startsWith("#")) {
                int level = 0;
                // The level is capped at 5, so "###### x" becomes an h5 whose text is "# x"; "#x"
                // without a space still becomes an h1.
                while (level < 5 && level < trimmed.length() && trimmed.charAt(level) == '#') {
                    level++;
                }
                String content = trimmed.substring(level).trim();
                elements.add(String.format("<h%d>%s</h%d>", level, InlineHtmlConverter.toSafeHtml(content), level));
            }
            else if (trimmed.startsWith("|")) {
                // A pipe line is a table only when the next line is a separator row such as "|
                // :--- | ---: |"; otherwise it is rendered as a paragraph.
                String nextLine = (i + 1 < lines.length) ? lines[i + 1].trim() : "";
                boolean isValidTable = nextLine.matches("^\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?$");

                if (isValidTable) {
                    String alignmentLine = lines[i + 1];

                    // One leading and one trailing pipe are removed before splitting; ":---:"
                    // gives center, "---:" right, ":---" left, and "---" null, which adds no
                    // style.
                    String[] alignmentCells = alignmentLine.trim().replaceAll("^\\||\\|$", "").split("\\|");
                    String[] alignments = new String[alignmentCells.length];
                    for (int k = 0; k < alignmentCells.length; k++) {
                        String cell = alignmentCells[k].trim();
                        boolean left = cell.startsWith(":");
                        boolean right = cell.endsWith(":");

                        if (left && right) alignments[k] = "center";
                        else if (right)    alignments[k] = "right";
                        else if (left)     alignments[k] = "left";
                        else               alignments[k] = null;
                    }
                    StringBuilder html = new StringBuilder();
                    html.append("<table>");
                    html.append("<thead><tr>");
                    // Header and alignment counts may differ; cells past the last alignment get no
                    // style.
                    String[] headers = splitTableRow(lines[i]);
                    for (int k = 0; k < headers.length; k++) {
                        String align = (k < alignments.length && alignments[k] != null) ? " style=\"text-align: " + alignments[k] + ";\"" : "";
                        String cell = headers[k];
                        html.append("<th").append(align).append("><p>")
                        .append(InlineHtmlConverter.toSafeHtml(cell))
                        .append("</p></th>");
                    }
                    html.append("</tr></thead>");

                    html.append("<tbody>");
                    // Skips the header and separator rows.
                    i += 2;
                    while (i < lines.length && lines[i].trim().startsWith("|")) {
                        // Stop at another separator row
                        if (lines[i].trim().matches("^\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?$")) {
                            break;
                        }
                        html.append("<tr>");

                        String[] rowCells = splitTableRow(lines[i]);

                        for (int k = 0; k < rowCells.length; k++) {
                            String style = (k < alignments.length && alignments[k] != null) ? " style=\"text-align: " + alignments[k] + ";\"" : "";
                            String cell = rowCells[k].trim();
                            html.append("<td").append(style).append(">");
                            // If the cell is code (starts and ends with backtick), wrap in <pre>
                            if (cell.startsWith("`") && cell.endsWith("`")) {
                                html.append("<pre>").append(escapeHtml(cell.substring(1, cell.length() - 1))).append("</pre>");
                            }
                            else {
                                html.append("<p>").append(InlineHtmlConverter.toSafeHtml(cell)).append("</p>");
                            }

                            html.append("</td>");
                        }
                        html.append("</tr>");
                        i++;
                    }
                    html.append("</tbody>");
                    html.append("</table>");
                    elements.add(html.toString());
                    // Steps back so the first non-table line is not skipped by the shared
                    // increment.
                    i--;
                }
                else {
                    elements.add("<p>" + InlineHtmlConverter.toSafeHtml(lines[i].trim()) + "</p>");
                }
            }
            else if (trimmed.startsWith("<table")) {
                StringBuilder sb = new StringBuilder();
                // Collects trimmed lines joined with no separator until one contains "</table>";
                // an unterminated table runs to the end of the input.
                while(i < lines.length) {
                    sb.append(lines[i].trim());
                    if (lines[i].contains("</table>")) {
                        break;
                    }
                    i++;
                }
                String html = sb.toString();
                // Rows without a tbody get one placed after the first opening table tag and before
                // the closing tag.
                if (!html.contains("<tbody>") && html.contains("<tr")) {
                    // Insert <tbody> after the opening <table> tag, close it before </table>
                    html = html.replaceFirst("(<table.*?>)", "$1<tbody>");
                    html = html.replaceFirst("(</table>)", "</tbody>$1");
                }
                // Wraps each cell body that does not already start with p or pre, so "<td>x</td>"
                // becomes "<td><p>x</p></td>"; the lazy match stops at the first closing cell tag.
                html = html.replaceAll("(<t[dh](?:\\s[^>]*)?>)(?!<(p|pre)>)(.*?)(</t[dh]>)", "$1<p>$3</p>$4");
                elements.add(toSafeTableHtml(html));
            }
            else if (LIST_ITEM_PATTERN.matcher(line).matches()) {
                StringBuilder sb = new StringBuilder();
                Stack<ListType> listStack = new Stack<>();
                Stack<Integer> indentStack = new Stack<>();
                while(i < lines.length) {
                    line = lines[i];
                    // Blank lines are skipped, so items separated by blank lines stay in one list.
                    if (StringUtils.isBlank(line)) {
                        i++;
                        continue;
                    }
                    ListType listType = ListType.NONE;
                    String trimmedLine = line.trim();
                    if (trimmedLine.matches("^\\d+\\.\\s+.*$")) {
                        listType = ListType.OL;
                    }
                    else if (trimmedLine.matches("^[*+-]\\s+.*$")) {
                        listType = ListType.UL;
                    }
                    // The first non-item line ends the whole list block.
                    if (listType == ListType.NONE) {
                        break;
                    }
                    int currentIndent = 0;
                    // Counts leading indentation, a space as 1 and a tab as 4, so "\t- x" has
                    // indent 4.
                    for (char c : line.toCharArray()) {
                        if (c == ' ') {
                            currentIndent++;
                        }
                        else if (c == '\t') {
                            currentIndent += 4;
                        }
                        else {
                            break;
                        }
                    }
                    // A deeper indent opens a nested list inside the still-open item; the first
                    // item opens the outer list.
                    if (indentStack.isEmpty() || currentIndent > indentStack.peek()) {
                        sb.append(listType == ListType.OL ? "<ol>" : "<ul>");
                        indentStack.push(currentIndent);
                        listStack.push(listType);
                    }
                    else if (currentIndent < indentStack.peek()) {
                        while(!indentStack.isEmpty() && currentIndent < indentStack.peek()) {
                            sb.append("</li>");
                            ListType previous = listStack.pop();
                            sb.append(previous == ListType.OL ? "</ol>" : "</ul>");
                            indentStack.pop();
                        }
                        sb.append("</li>");
                    }
                    else {
                        // Same indent closes the previous item, and a change of marker type swaps
                        // the list, so "- a" then "1. b" gives a ul followed by an ol.
                        sb.append("</li>");
                        if (listType != listStack.peek()) {
                            ListType previous = listStack.pop();
                            sb.append(previous == ListType.OL ? "</ol>" : "</ul>");
                            sb.append(listType == ListType.OL ? "<ol>" : "<ul>");
                            listStack.push(listType);
                        }
                    }
                    String itemContent = line.trim().replaceFirst("^(\\d+\\.|[*+-])\\s+", "");
                    // The item is left open so a nested list can go inside it.
                    sb.append("<li><p>").append(InlineHtmlConverter.toSafeHtml(itemContent)).append("</p>");
                    i++;
                }
                // Closes every item and list still open at the end of the block.
                while(!indentStack.isEmpty()) {
                    sb.append("</li>");
                    ListType previous = listStack.pop();
                    sb.append(previous == ListType.OL ? "</ol>" : "</ul>");
                    indentStack.pop();
                }
                // Removes any closing item tag placed directly after an opening list tag.
                String html = sb.toString().replace("<ul></li>", "<ul>").replace("<ol></li>", "<ol>");
                elements.add(html);
                // Steps back so the line that ended the list is handled by the next pass.
                i--;
            }
            else if (trimmed.startsWith(">")) {
                StringBuilder contentBuilder = new StringBuilder();
                contentBuilder.append("<blockquote>");
                while(i < lines.length && lines[i].trim().startsWith(">")) {
                    // An alert line ends the quote so it can start its own alert block.
                    if (ALERT_PATTERN.matcher(lines[i].trim()).find()) {
                        break;
                    }
                    // Only one ">" is removed, so "> > x" gives the text "> x".
                    String content = lines[i].trim().substring(1).trim();
                    if (!content.isEmpty()) {
                        contentBuilder.append("<p>")
                        .append(InlineHtmlConverter.toSafeHtml(content))
                        .append("</p>");
                    }
                    i++;
                }
                contentBuilder.append("</blockquote>");
                elements.add(contentBuilder.toString());
                i--;
            }
            else if (trimmed.startsWith("![") && trimmed.endsWith(")") && !trimmed.contains("] ")) {
                StringBuilder sb = new StringBuilder("<div class=\"image\">");
                // The image syntax itself is handed to InlineHtmlConverter.toSafeHtml.
                sb.append(InlineHtmlConverter.toSafeHtml(trimmed)).append("</div>");
                elements.add(sb.toString());
            }
            else if (isDefinitionAt(lines, i)) {
                StringBuilder sb = new StringBuilder("<dl>");
                while (i < lines.length) {
                    String term = lines[i].trim();
                    if (term.isEmpty()) {
                        i++;
                        continue;
                    }
                    // Blank lines between entries are skipped; the first line that is not a term
                    // ends the list.
                    if (!isDefinitionAt(lines, i))
                        break;

                    sb.append("<dt>")
                    .append(InlineHtmlConverter.toSafeHtml(term))
                    .append("</dt>");
                    sb.append("<dd>");
                    i++;
                    // Definition lines need only a leading ":", with or without a space, and blank
                    // lines between them are consumed.
                    while (i < lines.length && (lines[i].trim().isEmpty() || lines[i].trim().startsWith(":"))) {
                        String defLine = lines[i].trim();
                        if (defLine.startsWith(":")) {
                            String content = defLine.substring(1).trim();
                            if (!content.isEmpty()) {
                                sb.append("<p>")
                                .append(InlineHtmlConverter.toSafeHtml(content))
                                .append("</p>");
                            }
                        }
                        i++;
                        // Stops on the first non-blank line without ":", leaving it as the next
                        // candidate term.
                        if (i < lines.length && !lines[i].trim().isEmpty() && !lines[i].trim().startsWith(":")) {
                            break;
                        }
                    }
                    sb.append("</dd>");
                }
                sb.append("</dl>");
                elements.add(sb.toString());
                // Steps back so the line that ended the list is handled by the next pass.
                i--;
            }
            else {
                StringBuilder sb = new StringBuilder("<p>");
                sb.append(InlineHtmlConverter.toSafeHtml(trimmed)).append("</p>");
                elements.add(sb.toString());
            }
            i++;
        }
        return elements;
    }

    /**
     * Requires ": " with a space, so a term followed by ":x" is not treated as a definition.
     */
    private static boolean isDefinitionAt(String[] lines, int index) {
        if (index + 1 >= lines.length) {
            return false;
        }
        String nextLine = lines[index + 1].trim();
        return nextLine.startsWith(": ");
    }

    private static String[] splitTableRow(String row) {
        // "| a | b |" gives ["a", "b"]; one outer pipe on each side is removed and every cell is
        // trimmed.
        String trimmedRow = row.trim().replaceAll("^\\||\\|$", "");
        String[] cells = trimmedRow.split("\\|");
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].trim();
        }
        return cells;
    }

    /**
     * A raw HTML table made safe as the other branches make their text: its table tags are kept
     * as InlineHtmlConverter keeps its allowed tags, and everything between them goes through
     * InlineHtmlConverter.toSafeHtml.
     */
    private static String toSafeTableHtml(String html) {
        StringBuilder sb = new StringBuilder();
        // Only tags named in TABLE_TAGS act as boundaries; other tags such as a span stay in the
        // text handed to toSafeHtml.
        Matcher tag = TAG_PATTERN.matcher(html);
        int last = 0;
        while (tag.find()) {
            // The slash is dropped and the name lowercased, so "</TD>" is checked as "td".
            if (TABLE_TAGS.contains(tag.group(1).replace("/", "").toLowerCase(Locale.ROOT))) {
                sb.append(InlineHtmlConverter.toSafeHtml(html.substring(last, tag.start()))).append(InlineHtmlConverter.safeTag(tag));
                last = tag.end();
            }
        }
        return sb.append(InlineHtmlConverter.toSafeHtml(html.substring(last))).toString();
    }

    /**
     * Escapes the five HTML-special characters in one pass, so "a<b" becomes "a&lt;b" and an
     * ampersand is never escaped twice.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
