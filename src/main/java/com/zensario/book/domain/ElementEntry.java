/*
 * Immutable holder that pairs a chapter element with a key string and a label string, kept in
 * public final fields.
 */
package com.zensario.book.domain;

/**
 * 要素と2つの文字列の組。
 *
 */
public final class ElementEntry {

    public final ChapterElement element;

    public final String key;

    public final String label;

    public ElementEntry(ChapterElement element, String key, String label) {

        this.element = element;
        this.key = key;

        this.label = label;
    }
}
