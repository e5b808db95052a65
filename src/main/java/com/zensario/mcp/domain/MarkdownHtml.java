/*
 * Converts Markdown text to HTML. Null, empty or whitespace-only text is returned unchanged;
 * otherwise the converter's output pieces are joined with no separator.
 */
package com.zensario.mcp.domain;

import com.zensario.markdown.domain.MarkdownToHtmlConverter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MarkdownHtml {
    public static String convertMarkdown(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        MarkdownToHtmlConverter converter = new MarkdownToHtmlConverter();
        List<String> list = converter.convert(text);
        return String.join("", list);
    }
}
