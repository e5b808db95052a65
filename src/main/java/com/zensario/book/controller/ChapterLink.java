/*
 * Holds one alias defined in the current chapter: the editor path of the chapter or element that
 * defines it, and, once found, the path of a matching chapter or element in the book.
 */
package com.zensario.book.controller;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;

final class ChapterLink {

    final String alias;
    String current;
    String target;

    ChapterLink(String alias, Chapter c) {
        this.alias = alias;
        this.current = String.format("/!#/r/chapter/update/%s/%s", c.getAttribute("R_BOOK_ID"), c.getId());
    }

    ChapterLink(String alias, ChapterElement ce) {
        this.alias = alias;
        this.current = String.format("/r/editor/edit/%s#%s", ce.getAttribute("R_CHAPTER_ID"), ce.getId());
    }

}
