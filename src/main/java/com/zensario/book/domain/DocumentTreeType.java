/*
 * Lists the document tree modes and, for each mode, whether library, channel and page nodes are
 * offered and which DocumentType values it admits.
 */
package com.zensario.book.domain;

public enum DocumentTreeType {
    ALL,
    LINK,
    ONLY_BOOK,
    ARTICLE_BOOK,
    CHAPTER_SELECTOR,
    DOCUMENT_SELECTOR,
    VISUAL;

    /**
     * Matches exact upper-case names; null, a different case or an unknown name all give ALL.
     */
    public static DocumentTreeType get(String s) {
        if (s == null) {
            return ALL;
        }

        switch (s) {
            case "ONLY_BOOK":
                return ONLY_BOOK;
            case "ARTICLE_BOOK":
                return ARTICLE_BOOK;
            case "LINK":
                return LINK;
            case "CHAPTER_SELECTOR":
                return CHAPTER_SELECTOR;
            case "DOCUMENT_SELECTOR":
                return DOCUMENT_SELECTOR;
            case "VISUAL":
                return VISUAL;
            default:
                return ALL;
        }
    }

    /**
     * The same four modes disable library, channel and page support alike: ONLY_BOOK,
     * ARTICLE_BOOK, CHAPTER_SELECTOR and VISUAL.
     */
    public final boolean supportLibrary() {
        return this != ONLY_BOOK && this != ARTICLE_BOOK && this != CHAPTER_SELECTOR && this != VISUAL;
    }

    public final boolean supportChannel() {
        return this != ONLY_BOOK && this != ARTICLE_BOOK && this != CHAPTER_SELECTOR && this != VISUAL;
    }

    public final boolean supportPage() {
        return this != ONLY_BOOK && this != ARTICLE_BOOK && this != CHAPTER_SELECTOR && this != VISUAL;
    }

    /**
     * ALL reaches the final return, so it and DOCUMENT_SELECTOR admit every type, while LINK
     * excludes types such as MEMO, PAGE and TEMPLATE.
     */
    public final boolean support(DocumentType klass) {
        if (this == ONLY_BOOK) {
            return klass == DocumentType.BOOK;
        } else if (this == ARTICLE_BOOK) {
            return (klass == DocumentType.ARTICLE || klass == DocumentType.BOOK);
        } else if (this == CHAPTER_SELECTOR) {
            return (klass == DocumentType.BOOK || klass == DocumentType.ARTICLE || klass == DocumentType.BLOG);
        } else if (this == DOCUMENT_SELECTOR) {
            return true;
        } else if (this == LINK) {
            return (klass == DocumentType.BOOK || klass == DocumentType.ARTICLE || klass == DocumentType.BLOG || klass == DocumentType.STATIC || klass == DocumentType.VIDEO || klass == DocumentType.LIBRARY);
        } else if (this == VISUAL) {
            return klass == DocumentType.VISUAL;
        }

        return true;
    }
}
