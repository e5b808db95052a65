/*
 * Strips the ">" and the surrounding whitespace from each line, passes the line through the
 * converter and joins the lines with "<br>". A line without ">" throws INVALID_PARAMETER. It
 * builds no paragraphs and does not remove "[!" markers.
 */
package com.zensario.markdown.domain;

import com.zensario.ErrorType;
import com.zensario.theme.StyleType;

import java.util.List;

final class Quote extends MarkdownBlock {

    Quote(StyleType style, List<String> lines) {
        super(style);

        StringBuilder sb = new StringBuilder();

        for (String line : lines) {
            if (!line.startsWith(">")) {
                throw ErrorType.INVALID_PARAMETER.newException();
            }
            line = line.substring(1).trim();

            if (sb.length() > 0) {
                sb.append("<br>");
            }
            sb.append(InlineHtmlConverter.toSafeHtml(line));
        }

        this.setText(sb.toString());
    }

}
