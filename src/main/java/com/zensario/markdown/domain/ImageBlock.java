/*
 * Splits "![caption](url)" into the URL, which becomes the text, and a trimmed caption. Text that
 * does not match is kept whole, with no caption. applyContent adds the caption config only when
 * the caption is not blank.
 */
package com.zensario.markdown.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

final class ImageBlock extends MarkdownBlock {

    /**
     * The caption cannot contain "]", and the greedy URL group runs to the final ")". For example,
     * "![a](x(1).png)" gives the URL "x(1).png".
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile("^!\\[([^]]*)]\\((.+)\\)$");

    private final String caption;

    ImageBlock(String text) {
        super(StyleType.IMAGE);

        Matcher m = IMAGE_PATTERN.matcher(text);
        if (m.matches()) {
            this.caption = m.group(1).trim();
            this.setText(m.group(2).trim());
        } else {
            this.caption = null;
            this.setText(text);
        }
    }

    @Override
    protected final void applyContent(ChapterElement e, String text) {
        e.setContent(text);
        if (StringUtils.isNotBlank(this.caption)) {
            e.setConfig("caption", this.caption);
        }
    }

}
