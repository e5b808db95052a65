package com.zensario.search.content;

import com.zensario.theme.StyleType;

/**
 * Splits html so each paragraph after other content begins on its own line.
 */
final class ParagraphWrapper
{
    /**
     * Insert a line break before each paragraph tag that follows other content.
     *
     * @param html Html to wrap
     * @param type Content type
     * @return html
     */
    static String wrapParagraphs(final String html, final StyleType type)
    {
        if (html == null || type == null)
        {
            return null;
        }

        // only line breakable types are processed
        if (!type.isLineBreakable())
        {
            return html;
        }

        int ndx;
        if ((ndx = html.indexOf("<p>")) == -1)
        {
            // no paragraph found
            return html;
        }

        int start = 0;

        final StringBuilder buffer = new StringBuilder();

        do
        {
            // No newline before a paragraph at the very start, so "<p>a<p>b" becomes "<p>a\n<p>b".
            if (start != ndx)
            {
                buffer.append(html, start, ndx).append("\n");
            }

            buffer.append("<p>");

            // look for next paragraph
            start = ndx + 3;
            ndx = html.indexOf("<p>", start);
        }
        while (ndx != -1);

        // final line
        buffer.append(html.substring(start));

        return buffer.toString();
    }
}
