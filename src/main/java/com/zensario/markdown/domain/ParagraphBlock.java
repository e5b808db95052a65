/*
 * Turns a range of markdown lines into paragraph HTML and stores it with setText. Blank lines
 * close the open <p>, and non-blank lines are joined into the current paragraph, each passed
 * through InlineHtmlConverter.toSafeHtml. applyContent later parses that stored HTML back when the
 * block is written into a chapter element.
 */
package com.zensario.markdown.domain;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class ParagraphBlock extends MarkdownBlock {

    ParagraphBlock(final StyleType type, final List<String> blockRange) {
        super(type);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < blockRange.size(); i++) {
            String value = blockRange.get(i).trim();

            if (value.isEmpty()) {
                // The endsWith check keeps runs of blank lines from closing twice: for "a", "",
                // "", "b" only one "</p>" is added, and "b" opens a fresh "<p>".
                if (sb.length() > 0 && !sb.toString().endsWith("</p>")) {
                    sb.append("</p>");

                    // A new paragraph is opened only when a non-blank line follows, so a trailing
                    // blank line leaves no empty "<p>".
                    if (i < blockRange.size() - 1 && !blockRange.get(i + 1).trim().isEmpty()) {
                        sb.append("<p>");
                    }
                }
            } else {
                // A "<p>" is opened when nothing has been written yet or the last paragraph was
                // closed; otherwise the line continues the open paragraph after one space.
                if (sb.length() == 0 || sb.toString().endsWith("</p>")) {
                    sb.append("<p>");
                } else {
                    sb.append(" ");
                }

                sb.append(InlineHtmlConverter.toSafeHtml(value));
            }
        }

        String html = sb.toString().trim();

        // Closes a paragraph left open by the last line, so "a", "b" becomes "<p>a b</p>".
        if (html.startsWith("<p>") && !html.endsWith("</p>")) {
            html = html + "</p>";
        }

        setText(html);
    }

    /**
     * Joins the inner HTML of the top-level nodes with {@code <br>} when storing
     * the paragraph as a book element.
     */
    @Override
    protected final void applyContent(final ChapterElement element, final String html) {
        // Blank HTML skips the parser and gives empty content.
        if (StringUtils.isBlank(html)) {
            element.setContent("");
        } else {
            Node root = new HtmlParser(html).parse();
            StringBuilder sb = new StringBuilder();

            // Only the inner HTML of each top-level node is kept, so "<p>a</p><p>b</p>" becomes
            // "a<br>b".
            root.getChildren().forEach(child -> {
                if (sb.length() > 0) {
                    sb.append("<br>");
                }

                sb.append(child.innerHtml());
            });

            element.setContent(sb.toString());
        }
    }

}
