/*
 * Turns the lines of a block quote, each starting with ">", into paragraph HTML and drops a
 * leading "[!...]" alert marker. A line that ends in a newline closes its paragraph, and a line
 * without one is joined to the next line with a space. applyContent parses the stored HTML again
 * and joins the inner HTML of each top-level node with "<br>", so each paragraph becomes one line.
 */
package com.zensario.markdown.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.ChapterElement;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.theme.StyleType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class AlertQuote extends MarkdownBlock {

    AlertQuote(StyleType style, List<String> lines) {
        super(style);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Every line must carry the quote marker; any other line aborts the whole block with
            // an INVALID_PARAMETER exception.
            if (!line.startsWith(">")) {
                throw ErrorType.INVALID_PARAMETER.newException();
            }
            // Read before the trim below, because trimming would remove the newline that marks the
            // end of a paragraph.
            boolean lineEnd = line.endsWith("\n");

            line = line.substring(1).trim();
            // Cuts everything up to the first "]". For example, "> [!NOTE]" leaves "" and the line
            // is skipped, while "> [!TIP] Use it" leaves "Use it".
            if ((line.startsWith("[!") || line.startsWith("\\[!")) && line.indexOf("]") != -1) {
                line = line.substring(line.indexOf("]") + 1).trim();

                if (line.isEmpty()) {
                    continue;
                }
            }

            if (sb.length() == 0) {
                sb.append("<p>");
            }
            sb.append(InlineHtmlConverter.toSafeHtml(lineEnd ? line : line + " "));

            if (lineEnd) {
                sb.append("</p>");
                // No new "<p>" is opened after the last line, so a final line ending in a newline
                // leaves the block closed.
                if (i < lines.size() - 1) {
                    sb.append("<p>");
                }
            }
        }

        String alertContent = sb.toString().trim();
        // If the last line had no newline, its paragraph is still open here, so it is closed.
        if (alertContent.startsWith("<p>") && !alertContent.endsWith("</p>")) {
            alertContent += "</p>";
        }

        this.setText(alertContent);
    }

    @Override
    protected final void applyContent(ChapterElement element, String content) {
        // Blank content skips the parser and stores an empty string.
        if (StringUtils.isBlank(content)) {
            element.setContent("");
            return;
        }
        Node root = new HtmlParser(content).parse();
        StringBuilder sb = new StringBuilder();
        root.getChildren().forEach((child) -> {
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            sb.append(child.innerHtml());
        });
        element.setContent(sb.toString());
    }

}
