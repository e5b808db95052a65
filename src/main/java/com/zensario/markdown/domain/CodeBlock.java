/*
 * Builds a code block's text from fenced Markdown lines and reads the language from the opening
 * fence. Fence lines are dropped; other lines are escaped, passed through the converter and joined
 * with newlines, and trailing whitespace is stripped. applyContent stores the text and adds a
 * code_language config only when the language was recognized.
 */
package com.zensario.markdown.domain;

import com.zensario.base.tool.code.Language;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

class CodeBlock extends MarkdownBlock {

    private static final Logger logger = Logger.getLogger(CodeBlock.class.getName());

    /**
     * Stays null when the fence names no language or the name matches no Language constant.
     */
    private Language language;

    CodeBlock(StyleType style, List<String> lines) {
        super(style);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            if (line.startsWith("```")) {
                // Only a fence on the first line is read for a language; fences on any other line,
                // such as the closing one, are simply skipped.
                if (i == 0) {
                    // For example, "```java title" loses every backtick, becomes "java title", is
                    // cut to "java" and is upper-cased to "JAVA".
                    String lang = line.replace("`", "").trim();
                    if (lang.contains(" ")) {
                        lang = lang.substring(0, lang.indexOf(' '));
                    }
                    lang = lang.toUpperCase();
                    if (StringUtils.isNotBlank(lang)) {
                        try {
                            this.language = Language.valueOf(lang);
                        } catch (IllegalArgumentException e) {
                            logger.info("unsupported code language: " + lang);
                        }
                    }
                }
            } else {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                // Code is kept as HTML text, so "<" and ">" of the code are escaped and are not
                // taken for tags.
                sb.append(InlineHtmlConverter.toSafeHtml(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
            }
        }

        // A null strip set means whitespace, so trailing blank lines and spaces are dropped.
        this.setText(StringUtils.stripEnd(sb.toString(), null));
    }

    @Override
    protected final void applyContent(ChapterElement e, String text) {
        e.setContent(text);
        if (this.language != null) {
            e.setConfig("code_language", this.language);
        }
    }

}
