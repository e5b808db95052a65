/*
 * Renders a parenthesised HTML reference with two links, one to a book's view page and one to a
 * chapter's editor. When no book is given, the chapter's own book is used instead, and the whole
 * reference is left out when either is still missing.
 */
package com.zensario.book.html;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.WebComponent;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;

public class BookAndChapterLink extends WebComponent {

    private Book book;
    private final Chapter chapter;

    public BookAndChapterLink(Book book, Chapter chapter) {
        this.book = book;
        this.chapter = chapter;

        // Only fills in a missing book, so an explicitly passed book is kept even if it differs
        // from the chapter's book.
        if (book == null && chapter != null) {
            this.book = chapter.getBook();
        }
    }

    @Override
    public String getText() {
        XmlWriter html = new XmlWriter();

        // If the book or the chapter is still null, nothing is written and the empty writer's text
        // is returned.
        if (book != null && chapter != null) {
            html.openTag("span", "class", "reference")
                    .appendText("(");

            // Both links open in a new tab, and "noopener" keeps the opened page from reaching
            // this window through its opener.
            html.openTag("a", "href", "/!#/r/book/view/" + book.getId(), "target", "_blank", "rel", "noopener")
                    .appendText(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
                    .openTag("/a").appendText(": ");

            html.openTag("a", "href", "/r/editor/edit/" + chapter.getId(), "target", "_blank", "rel", "noopener")
                    .appendText(chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD))
                    .openTag("/a")
                    .appendText(")")
                    .openTag("/span");
        }

        return html.toString();
    }
}
