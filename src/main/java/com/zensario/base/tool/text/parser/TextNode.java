/*
 * A leaf node tagged "text" that holds raw text, refuses children and returns that text unchanged
 * from toMarkdown, toHtml and toString.
 */
package com.zensario.base.tool.text.parser;

import org.apache.commons.lang3.StringUtils;

public final class TextNode extends Node {
    private String text;

    public TextNode(String text) {
        super("text");
        this.text = text;
    }

    @Override
    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Blank when the text is null, empty or whitespace only, making it a candidate for removal in
     * Node.removeInsignificantText.
     */
    public final boolean isBlank() {
        if (this.text == null) {
            return true;
        } else {
            return StringUtils.isBlank(this.text.replaceAll("\\s", ""));
        }
    }

    @Override
    public final void appendChild(Node child) {
        throw new IllegalStateException("cannot_add_child_to_text_element");
    }

    @Override
    public final String toMarkdown() {
        // A null text renders as empty markdown, unlike toString.
        if (this.text == null) {
            return "";
        } else {
            return this.text;
        }
    }

    @Override
    public final String toHtml() {
        return toString();
    }

    @Override
    public final String toString() {
        // Can return null when the text was null, and Node.toString() then appends "null".
        return this.text;
    }
}
