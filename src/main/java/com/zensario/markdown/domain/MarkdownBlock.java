package com.zensario.markdown.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.List;

/**
 * Represents a block of content parsed from Markdown, convertible to a {@link ChapterElement}.
 * <p>
 * Each {@code MarkdownBlock} holds a {@link StyleType} that defines its formatting
 * (e.g., HEADING1, NORMAL, ORDERED_LIST) and the actual text content.
 */
public class MarkdownBlock {
    /**
     * The style of the block, from the {@link StyleType} enum.
     */
    private final StyleType type;

    /**
     * The text content of the block.
     */
    private String text;

    // *****  Constructors  *****

    /**
     * Constructs a new MarkdownBlock without text.
     *
     * @param type the formatting style of the block
     */
    MarkdownBlock(StyleType type) {
        // Text stays null until setText is called, as for horizontal rules.
        this.type = type;
    }

    /**
     * Constructs a new MarkdownBlock.
     * <p>
     * The given lines are joined and passed through {@link InlineHtmlConverter}.
     *
     * @param type the formatting style of the block
     * @param text the text content to be stored, to be processed for inline HTML
     */
    MarkdownBlock(StyleType type, List<String> text) {
        this.type = type;
        StringBuilder sb = new StringBuilder();
        // Lines are joined with no separator, so a caller that needs line breaks must include them
        // in each line.
        text.forEach(sb::append);
        // Every block built from lines passes through inline HTML conversion; text given to
        // setText does not.
        this.text = InlineHtmlConverter.toSafeHtml(sb.toString());
    }

    /**
     * Sets the text content of this block as given.
     *
     * @param text the text content to be set
     */
    protected final void setText(String text) {
        // Stored as given, skipping the inline conversion done by the list constructor; used for
        // tables already converted from HTML.
        this.text = text;
    }

    // *****  Converters  *****

    /**
     * Converts this {@code MarkdownBlock} into a {@code ChapterElement} of equivalent style.
     *
     * @return a new {@link ChapterElement} representing this block
     *
     */
    public ChapterElement toChapterElement() {
        ChapterElement chapterElement = new ChapterElement();
        chapterElement.setStyleType(this.type);
        
        applyContent(chapterElement, this.text);
        
        return chapterElement;
    }

    /**
     * Any subclass that needs custom content application should override this.
     * The default behavior sets the element's content.
     */
    protected void applyContent(ChapterElement element, String content) {
        // The content may be null for blocks built without text.
        element.setContent(content);
    }

    /**
     * Provides a human-readable representation of the MarkdownBlock.
     * <p>
     * Example output: {@code "HEADING1:This is a heading"}
     *
     * @return a formatted string describing the block's type and text
     */
    @Override
    public String toString() {
        return String.format("%s:%s", type, text);
    }

}
