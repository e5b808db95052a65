package com.zensario.markdown.domain;

import com.zensario.theme.StyleType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * HTML-style admonition block such as {@code <Note> ... </Note>}: the lines between the tags,
 * where blank lines separate paragraphs and the lines of one paragraph are joined with a space.
 * Paragraphs are kept apart by line breaks in the element content.
 */
final class HtmlAdmonitionBlock extends MarkdownBlock {

    HtmlAdmonitionBlock(StyleType style, List<String> lines) {
        super(style);

        StringBuilder content = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        for (String line : lines) {
            String text = StringUtils.trim(line);
            if (StringUtils.isEmpty(text)) {
                appendParagraph(content, paragraph);
                continue;
            }
            if (paragraph.length() > 0) {
                paragraph.append(' ');
            }
            paragraph.append(text);
        }
        appendParagraph(content, paragraph);

        this.setText(content.toString());
    }

    private static void appendParagraph(StringBuilder content, StringBuilder paragraph) {
        if (paragraph.length() == 0) {
            return;
        }
        if (content.length() > 0) {
            content.append("<br>");
        }
        content.append(InlineHtmlConverter.toSafeHtml(paragraph.toString()));
        paragraph.setLength(0);
    }
}
