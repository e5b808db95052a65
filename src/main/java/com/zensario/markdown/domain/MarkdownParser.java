package com.zensario.markdown.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.editor.table.TableHtmlConverter;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses Markdown text into a list of {@link ChapterElement} objects.
 * <p>
 * This class handles a variety of markdown elements, including headings, lists,
 * tables, admonitions, code blocks, definition lists and standard paragraphs.
 */
public final class MarkdownParser {

    // Pattern for list items (ordered and unordered)
    private static final Pattern LIST_ITEM_PATTERN = Pattern.compile(
            "^(\\s*)(\\d+\\.|[*+-])\\s+(.*)$"
    );
    // Pattern for an admonition line, e.g., "> [!TIP]"
    private static final Pattern ADMONITION_PATTERN = Pattern.compile(
            "^>\\s*\\\\?\\[!(NOTE|TIP|CAUTION|WARNING|INFO|ERROR)]",
            Pattern.CASE_INSENSITIVE
    );

    // Pattern for HTML-style admonition opening tags such as <Note> or <Tip>
    // Block types: Tip, Info, Note, Warning, Caution, Important
    private static final Pattern HTML_ADMONITION_PATTERN = Pattern.compile(
            "^<(Tip|Info|Note|Warning|Caution|Important)>$",
            Pattern.CASE_INSENSITIVE
    );

    // Horizontal rule: three or more matching -, *, or _ with optional interior spaces
    // Optional leading indentation of up to 3 spaces is allowed
    private static final Pattern HORIZONTAL_RULE_PATTERN = Pattern.compile(
            "^\\s{0,3}([-*_])(?:\\s*\\1){2,}\\s*$"
    );
    /**
     * Accepts both Unix and Windows line endings, so a trailing carriage return never stays on a
     * line.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    // Strip out unwanted HTML tags (like div, span, etc.) while preserving allowed inline tags
    // Allowed: strong, em, code, kbd, small, sup, sub, del, button, a, img, table, thead, tbody, tfoot, tr, th, td, caption, colgroup, col, Tip, Info, Note, Warning, Caution, Important
    // Group 1 matches a fenced code block, which is kept as it is.
    private static final Pattern UNWANTED_TAG_PATTERN = Pattern.compile(
            "(^[ \\t]*```.*?(?:^[ \\t]*```|\\z))|<(?!/?(strong|em|code|kbd|small|sup|sub|del|button|a|img|table|thead|tbody|tfoot|tr|th|td|caption|colgroup|col|Tip|Info|Note|Warning|Caution|Important)\\b)(?:/?[A-Za-z]|!)[^>]*>",
            Pattern.MULTILINE | Pattern.DOTALL
    );

    private static String stripUnwantedTags(String text) {
        Matcher matcher = UNWANTED_TAG_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group(1);
            matcher.appendReplacement(result, code != null ? Matcher.quoteReplacement(code) : "");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Replaces a leading HTML-escaped {@code &gt;} with a plain {@code >} so that
     * the line is recognized as a blockquote.
     *
     * @param line trimmed source line
     * @return the line with a leading {@code &gt;} replaced by {@code >}, or unchanged
     */
    private static String unescapeBlockquoteMarker(String line) {
        // Handle HTML-escaped '>' (before unescaping)
        if (line.startsWith("&gt;")) {
            // Four is the length of "&gt;", so "&gt; quote" becomes "> quote".
            return ">" + line.substring(4);
        }
        return line;
    }

    /**
     * Collects consecutive blockquote lines starting at {@code startIndex},
     * stopping at the first line that is not a blockquote.
     *
     * @param lines      all source lines
     * @param startIndex index of the first blockquote line
     * @return list of trimmed blockquote lines
     */
    private List<String> collectBlockquote(String[] lines, int startIndex) {
        List<String> bqLines = new ArrayList<>();
        for (int i = startIndex; i < lines.length; i++) {
            // Each line is unescaped just as in the main loop, so an escaped marker does not end
            // the quote early.
            String trimmed = unescapeBlockquoteMarker(lines[i].trim());
            if (trimmed.startsWith(">")) {
                bqLines.add(trimmed);
            } else {
                break;
            }
        }
        // Never empty when startIndex itself is a blockquote line, which keeps the caller's
        // "size() - 1" skip at zero or more.
        return bqLines;
    }

    /**
     * Returns {@code true} if the given (trimmed) line qualifies as a Markdown
     * horizontal rule:
     * <ul>
     *   <li>at least three of the same character: {@code -}, {@code *} or {@code _}</li>
     *   <li>spaces between the characters are allowed</li>
     *   <li>at most three leading spaces before the characters</li>
     * </ul>
     *
     * @param line trimmed source line
     * @return {@code true} if the line is a horizontal rule
     */
    private static boolean isHorizontalRule(String line) {
        return HORIZONTAL_RULE_PATTERN.matcher(line).matches();
    }

    /**
     * Returns {@code true} if the line after {@code index} starts with ': ',
     * which marks the line at {@code index} as a definition list term.
     *
     * @param lines all lines
     * @param index The index of the potential term line.
     * @return {@code true} if the next line starts with ": "
     */
    private static boolean isDefinitionStart(String[] lines, int index) {
        // A term on the last line has no following line to carry a description.
        if (index + 1 >= lines.length) {
            return false;
        }
        // The description is on the next line.
        String nextLine = lines[index + 1].trim();

        // It's only a definition list if the next line starts with the description marker.
        return nextLine.startsWith(": ");
    }

    /**
     * Parses the given markdown text into a list of chapter elements.
     *
     * @param lines An array of strings, where each element is a line of markdown.
     * @return A {@link List} of {@link ChapterElement} objects representing the parsed content.
     */
    public final List<ChapterElement> parse(String[] lines) {

        // A null or empty input yields an empty, mutable list rather than null.
        if (lines == null || lines.length == 0) {
            return new ArrayList<>();
        }

        // Pre-clean content to remove div tags and other HTML interference
        String cleanedText = stripUnwantedTags(String.join("\n", lines)
                .replaceAll("<div><br\\s*/?>\\s*</div>", "\n\n")
                .replaceAll("<div>\\s*:", "\n:") // Convert <div>: to \n:
                .replace("<div>", "\n\n")         // Convert general divs to paragraph breaks
                .replace("</div>", "")
                .replaceAll("<br\\s*/?>", "\n\n")) // Convert <br> to paragraph breaks
                .replace("&nbsp;", " ")
                .replace("\u00A0", " ");

        // Re-split the cleaned text into lines
        String[] cleanedLines = NEWLINE_PATTERN.split(cleanedText);

        List<MarkdownBlock> blocks = new ArrayList<>();

        // Pattern.split never returns null; an input made only of newlines gives an empty array,
        // which ends here with no blocks.
        if (cleanedLines == null || cleanedLines.length == 0) {
            return blocks.stream()
                    .map(MarkdownBlock::toChapterElement)
                    .collect(Collectors.toList());
        }

        // Use cleanedLines instead of original lines
        for (int i = 0; i < cleanedLines.length; i++) {
            String rawLine = cleanedLines[i];
            // Block markers are tested on the trimmed line, while list detection below uses the
            // raw line so indentation still counts.
            String line = rawLine.trim();

            // Turn a leading HTML-escaped > into a plain >
            line = unescapeBlockquoteMarker(line);

            // Blank lines only separate blocks and produce no element of their own.
            if (line.isEmpty()) {
                continue;
            }

            // Horizontal Rule
            if (isHorizontalRule(line)) {
                // Checked before lists, so "* * *" or "- - -" becomes a rule and not a one-item
                // list.
                blocks.add(new MarkdownBlock(StyleType.HORIZONTAL_LINE));
                continue;
            }

            // HTML Table
            if (line.startsWith("<table")) {
                StringBuilder tableHtml = new StringBuilder();
                int endIndex = i;
                while (endIndex < cleanedLines.length) {
                    // Rows are joined on one line with single spaces, so the converter sees the
                    // whole table even when it spans many lines.
                    if (tableHtml.length() > 0) tableHtml.append(" ");
                    tableHtml.append(cleanedLines[endIndex].trim());
                    // If "</table>" never appears, the table takes the rest of the input and
                    // endIndex ends at the array length.
                    if (cleanedLines[endIndex].contains("</table>")) {
                        break;
                    }
                    endIndex++;
                }

                // Convert the collected table HTML
                String html = tableHtml.toString();
                String markdownTable = new TableHtmlConverter().render(html);

                MarkdownBlock tableBlock = new MarkdownBlock(StyleType.TABLE);
                tableBlock.setText(markdownTable);
                blocks.add(tableBlock);

                // The outer loop's increment then moves past the closing line.
                i = endIndex;
                continue;
            }

            // HTML-style admonition blocks like <Note> ... </Note>
            if (HTML_ADMONITION_PATTERN.matcher(line).matches()) {
                // A new matcher is needed because the one in the condition above is discarded, and
                // group() fails until matches() has run.
                Matcher matcher = HTML_ADMONITION_PATTERN.matcher(line);
                matcher.matches(); // To make .group() work
                String blockType = matcher.group(1);
                // The close tag must use the same word as the open tag, case-insensitive, so
                // "<Tip>" ends only at "</Tip>".
                String closeTagPattern = "^</" + blockType + ">$";
                Pattern closeTag = Pattern.compile(closeTagPattern, Pattern.CASE_INSENSITIVE);

                List<String> contentLines = new ArrayList<>();
                int endIndex = i + 1;
                while (endIndex < cleanedLines.length) {
                    String currentLine = cleanedLines[endIndex].trim();
                    if (closeTag.matcher(currentLine).matches()) {
                        break;
                    }
                    // Content lines are kept untrimmed so the block can still see their
                    // indentation.
                    contentLines.add(cleanedLines[endIndex]);
                    endIndex++;
                }

                // Six tag names map to three styles; Info and Note, and any other value, become
                // NOTE.
                StyleType tipStyle = switch (blockType.toUpperCase()) {
                    case "TIP", "IMPORTANT" -> StyleType.TIP;
                    case "CAUTION", "WARNING" -> StyleType.CAUTION;
                    default -> StyleType.NOTE;
                };

                blocks.add(new HtmlAdmonitionBlock(tipStyle, contentLines));
                // The closing tag, or the end of input, is skipped by the loop increment.
                i = endIndex;
                continue;
            }

            // Code Block
            if (line.startsWith("```")) {
                List<String> codeLines = new ArrayList<>();
                // Lines after the opening fence are kept untrimmed so code indentation survives;
                // the closing fence is never added.
                codeLines.add(line); // Keep the opening ``` for identification
                
                int j = i + 1;
                while (j < cleanedLines.length) {
                    String currentLine = cleanedLines[j];
                    if (currentLine.trim().startsWith("```")) {
                        break;
                    }
                    codeLines.add(currentLine);
                    j++;
                }
                
                blocks.add(new CodeBlock(StyleType.CODE, codeLines));
                // Without a closing fence, j reaches the array length and the loop ends.
                i = j; // Skip the lines we've processed
                continue;
            }

            // First, check for more specific types.
            // Note: Admonition must be checked BEFORE general blockquote.
            Matcher alertMatcher = ADMONITION_PATTERN.matcher(line);
            // Matching "> [!TIP]" here first keeps it from falling into the plain blockquote
            // branch below.
            if (alertMatcher.find()) {
                List<String> contentLines = collectBlockquote(cleanedLines, i);
                // TIP is tested first, so a line holding both "[!TIP]" and "[!WARNING]" becomes
                // TIP.
                String upperLine = line.toUpperCase();
                StyleType style = upperLine.contains("[!TIP]") ? StyleType.TIP
                        : (upperLine.contains("[!CAUTION]") || upperLine.contains("[!WARNING]")) ? StyleType.CAUTION
                        : StyleType.NOTE;
                blocks.add(new AlertQuote(style, contentLines));
                // The loop increment accounts for the last line, so this skips only the extra
                // quote lines.
                i += contentLines.size() - 1;

            } else if (line.startsWith("#")) {
                int level = 0;
                // The level is capped at five: "######" gives level 5, and the sixth '#' stays in
                // the heading text.
                while (level < 5 && level < line.length() && line.charAt(level) == '#') {
                    level++;
                }
                List<String> contentLines = new ArrayList<>();
                contentLines.add(line.substring(level).trim());
                blocks.add(new MarkdownBlock(switch (level) {
                    case 1 -> StyleType.HEADING1;
                    case 2 -> StyleType.HEADING2;
                    case 3 -> StyleType.HEADING3;
                    case 4 -> StyleType.HEADING4;
                    default -> StyleType.HEADING5;
                }, contentLines));

            } else if (line.startsWith("|")) {
                List<String> tableLines = new ArrayList<>();
                int j = i;
                while (j < cleanedLines.length && cleanedLines[j].trim().startsWith("|")) {
                    tableLines.add(cleanedLines[j]);
                    j++;
                }
                blocks.add(new TableBlock(tableLines));
                // One less than the first non-table line, since the loop increment follows.
                i = j - 1;

            } else if (LIST_ITEM_PATTERN.matcher(rawLine).matches()) {
                List<String> listLines = new ArrayList<>();
                int j = i;
                while (j < cleanedLines.length) {
                    String currentLine = cleanedLines[j];

                    // Continue the list only if the line is a valid list item.
                    if (LIST_ITEM_PATTERN.matcher(currentLine).matches()) {
                        listLines.add(currentLine);
                        j++;
                    } else {
                        // A non-list line was found. Check if it's a gap that connects two list items.
                        boolean isGapLine = currentLine.trim().isEmpty() &&
                                (j + 1 < cleanedLines.length) && // Check if there is a next line
                                LIST_ITEM_PATTERN.matcher(cleanedLines[j + 1]).matches(); // Check if the next line is a list item

                        if (isGapLine) {
                            // This is a gap. Move the counter past it and let the loop continue.
                            // The next iteration will process the next list item.
                            j++;
                        } else {
                            // The list is truly over (either the line is not empty, or it is an
                            // empty line with no list item on the other side).
                            break;
                        }
                    }
                }

                // Only the first item decides the type, so a list that starts with "1." stays
                // ordered even if bullet items follow.
                StyleType listType = line.matches("^\\d+\\.\\s+.*$") ? StyleType.ORDERED_LIST : StyleType.UNORDERED_LIST;
                blocks.add(new ListBlock(listType, listLines));
                i = j - 1; // Update the main loop counter to the last line processed.

            } else if (line.startsWith(">")) {
                List<String> contentLines = collectBlockquote(cleanedLines, i);
                blocks.add(new Quote(StyleType.BLOCKQUOTE, contentLines));
                i += contentLines.size() - 1;

            } else if (line.startsWith("![") && line.endsWith(")") && !line.contains("] ")) {
                blocks.add(new ImageBlock(line));

            } else {
                // Definition List (check before paragraph fallback)
                if (isDefinitionStart(cleanedLines, i)) {
                    List<String> defListContent = new ArrayList<>();
                    int j = i;

                    // Each pass reads one term plus its descriptions; the outer loop stops at the
                    // first line not followed by ": ".
                    while (j < cleanedLines.length && isDefinitionStart(cleanedLines, j)) {
                        // Add the term line
                        defListContent.add(cleanedLines[j]);
                        j++;

                        // Look for description lines, allowing for blank lines.
                        while (j < cleanedLines.length &&
                                (cleanedLines[j].trim().isEmpty() || cleanedLines[j].trim().startsWith(":"))) {

                            // Always consume the current line (blank or colon).
                            defListContent.add(cleanedLines[j]);
                            j++;

                            // Break the inner loop if the next line is a new term,
                            // preventing greedy consumption past the block boundary.
                            if (j < cleanedLines.length && StringUtils.isNotBlank(cleanedLines[j]) && !cleanedLines[j].trim().startsWith(":")) {
                                break;
                            }
                        }

                    }

                    blocks.add(new DefinitionList(defListContent));
                    i = j - 1;

                } else {
                    // Standard paragraph
                    StringBuilder paragraphBuilder = new StringBuilder(line);
                    int j = i + 1;
                    while (j < cleanedLines.length) {
                        String nextLine = cleanedLines[j].trim();
                        String unescaped = unescapeBlockquoteMarker(nextLine);

                        // Stop if the next line is empty or starts a new block
                        if (nextLine.isEmpty() ||
                                unescaped.startsWith("#") ||
                                unescaped.startsWith(">") ||
                                unescaped.startsWith("|") ||
                                unescaped.startsWith("```") ||
                                unescaped.startsWith("![") ||
                                unescaped.startsWith("<table") ||
                                isHorizontalRule(unescaped) ||
                                LIST_ITEM_PATTERN.matcher(nextLine).matches() ||
                                HTML_ADMONITION_PATTERN.matcher(nextLine).matches()) {
                            break;
                        }

                        // Wrapped lines are joined with a single space into one paragraph.
                        paragraphBuilder.append(" ").append(nextLine);
                        j++;
                    }
                    List<String> contentLines = new ArrayList<>();
                    contentLines.add(paragraphBuilder.toString());
                    blocks.add(new MarkdownBlock(StyleType.NORMAL, contentLines));
                    i = j - 1;
                }
            }
        }

        // Convert MarkdownBlocks to ChapterElements
        return blocks.stream()
                .map(MarkdownBlock::toChapterElement)
                .collect(Collectors.toList());
    }
}
