package com.zensario.book.domain.render;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;
import com.zensario.word.writer.WordWriter;

/**
 * Writes an ordered list element to Word through the writer's list path, as unordered lists go:
 * each item becomes a paragraph numbered on the numbering part, levels 1 to 3.
 */
final class OrderedListWordWriter {

    private final WordWriter word;

    private final ChapterElement element;

    OrderedListWordWriter(WordWriter word, ChapterElement element) {
        this.word = word;
        this.element = element;
    }

    void write() {
        // Only the style type tells the writer that this list is ordered; the content goes in
        // unparsed.
        word.writeElement(StyleType.ORDERED_LIST, element.getContent(), element.isIndent());
    }
}
