package com.zensario.book.domain;

/**
 * Receives the text blocks of a parsed list markup, in document order (see
 * {@link MarkupDocument#renderTo}).
 */
public interface ListVisitor {

    /**
     * @param text the block's plain text
     * @param level the list depth (0 for a top-level item), or -1 for text outside a list
     * @param turnAround true when the text is the first line of its list item
     * @param ordered true when the enclosing list is ordered
     */
    void accept(String text, int level, boolean turnAround, boolean ordered);
}
