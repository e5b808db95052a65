package com.zensario.comment.domain;

import com.zensario.base.domain.UploadType;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.domain.InlineImageImporter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts HTML content to formatted paragraphs with inline images.
 */
public final class CommentHtmlFormatter {

    /**
     * Format HTML content by converting text into paragraphs and processing inline images.
     *
     * @param content The HTML content to format.
     * @return The formatted HTML content with paragraphs and inline images.
     */
    public final String format(String content) {
        // Blank input gives an empty string, not an empty paragraph.
        if (StringUtils.isBlank(content)) {
            return "";
        }

        StringBuilder text = new StringBuilder();
        Node node = new HtmlParser(content).parse();
        appendNodes(text, node);

        StringBuilder builder = new StringBuilder();
        // Each non-blank line becomes one trimmed paragraph. For example,
        // <p>a</p><p></p><div>b<br>c</div> gives text "a\n\nb\nc" and then
        // <p>a</p><p>b</p><p>c</p>.
        for (String line : text.toString().split("\n")) {
            if (StringUtils.isNotBlank(line.trim())) {
                builder.append("<p>").append(line.trim()).append("</p>");
            }
        }

        // Data URIs are handled last, once the paragraph markup is final.
        return new InlineImageImporter().convertDataUris(builder.toString(), UploadType.COMMENT);
    }

    /**
     * Recursively append the allowed content of the node's children.
     *
     * @param text The StringBuilder to append text to.
     * @param node The current node being processed.
     */
    private void appendNodes(StringBuilder text, Node node) {
        node.getChildren().forEach(child -> {
            if (child.isText()) {
                text.append(child.toMarkdown());
                return;
            }
            String tagName = child.getTagName();
            if ("p".equals(tagName) || "div".equals(tagName)) {
                // A block starts a new line, except at the very start of the text.
                if (text.length() > 0) {
                    text.append("\n");
                }
                appendNodes(text, child);
            } else if ("br".equals(tagName)) {
                text.append("\n");
            } else if ("img".equals(tagName)) {
                String src = child.getAttribute("src");
                // Quotes would end the attribute value
                text.append("<img src=\"").append(src == null ? null : src.replace("\"", "&quot;")).append("\">");
            } else if ("ui-emoji".equals(tagName)) {
                text.append("<ui-emoji>");
                appendNodes(text, child);
                text.append("</ui-emoji>");
            } else if ("a".equals(tagName)) {
                String href = child.getAttribute("href");
                // Links with a blank or script href keep only their text.
                if (StringUtils.isBlank(href) || isScriptUrl(href)) {
                    appendNodes(text, child);
                } else {
                    text.append("<a href=\"").append(href.replace("\"", "&quot;")).append("\">");
                    appendNodes(text, child);
                    text.append("</a>");
                }
            } else {
                // Any other tag is dropped, but its children are kept.
                appendNodes(text, child);
            }
        });
    }

    /**
     * Checks whether the URL would run script once entities, whitespace and control characters
     * are resolved the way a browser resolves them.
     *
     * @param url The attribute value.
     * @return Whether the URL refers to a script.
     */
    private static boolean isScriptUrl(String url) {
        // Entities are decoded once and every character up to and including space is stripped, so
        // java&#x09;script: becomes javascript:. A remaining &# means the value was encoded twice,
        // and that counts as script too.
        String decoded = StringEscapeUtils.unescapeHtml4(url);
        StringBuilder builder = new StringBuilder();
        for (char c : decoded.toCharArray()) {
            if (c > ' ') {
                builder.append(c);
            }
        }
        String normalized = builder.toString().toLowerCase();
        return normalized.contains("script") || normalized.contains("&#");
    }

}
