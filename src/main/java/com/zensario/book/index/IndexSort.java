package com.zensario.book.index;

/**
 * Controls how index entries are ordered.
 *
 * <p>The sort order is chosen by the {@code index_sort} attribute of the index element:
 * {@code word_by_word} selects {@link #WORD_BY_WORD}, anything else selects
 * {@link #LETTER_BY_LETTER}.
 *
 * @see IndexBuilder
 */
public enum IndexSort {

    /**
     * Sort keys are compared with their spaces removed, so a compound term is ordered
     * as if its words were joined together.
     */
    LETTER_BY_LETTER,

    /**
     * Sort keys keep their spaces, so a compound term is ordered word by word.
     */
    WORD_BY_WORD
}
