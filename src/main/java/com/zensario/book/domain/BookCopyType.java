/*
 * Copy directions between books and tags; supportTodo is false only for BOOK_2_TAG.
 */
package com.zensario.book.domain;

public enum BookCopyType {
    BOOK_2_BOOK, BOOK_2_TAG, TAG_2_BOOK;

    public final boolean supportTodo() {
        return this == BOOK_2_BOOK || this == TAG_2_BOOK;
    }
}
