package com.zensario.book.domain.render;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ListVisitor;
import com.zensario.book.domain.MarkupDocument;
import com.zensario.theme.StyleType;
import com.zensario.word.writer.WordWriter;

/**
 * Writes the list markup of a list element to Word, one paragraph per text block: the first line
 * of an item takes the list style of its level (ordered or not, levels 1 to 3), further lines of
 * the item and text outside the list are normal paragraphs, indented inside an item.
 */
final class OrderedListWordWriter implements ListVisitor {

    private static final StyleType[] ORDERED = { StyleType.ORDERED_LIST1, StyleType.ORDERED_LIST2, StyleType.ORDERED_LIST3 };

    private static final StyleType[] UNORDERED = { StyleType.UNORDERED_LIST1, StyleType.UNORDERED_LIST2, StyleType.UNORDERED_LIST3 };

    private final WordWriter word;

    private final ChapterElement element;

    OrderedListWordWriter(WordWriter word, ChapterElement element) {
        this.word = word;
        this.element = element;
    }

    void write() {
        new MarkupDocument(element.getContent(), true).renderTo(this, false);
    }

    @Override
    public void accept(String text, int level, boolean turnAround, boolean ordered) {
        if (level < 0) {
            word.writeParagraph(StyleType.NORMAL, text, false);
        } else if (turnAround) {
            StyleType[] styles = ordered ? ORDERED : UNORDERED;
            word.writeParagraph(styles[Math.min(level, styles.length - 1)], text, false);
        } else {
            word.writeParagraph(StyleType.NORMAL, text, true);
        }
    }
}
