/*
 * Walks a chapter's elements and hands each one the given renderer accepts to that renderer,
 * either to write HTML or to collect JSON entries. The renderer alone decides which elements count
 * and how they appear.
 */
package com.zensario.book.html;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.WebComponent;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.html.component.UIMessage;
import com.zensario.json.JsonArray;

public class BookElementSelector extends WebComponent {

    /**
     * Kept across calls, so each getText call on the same instance appends to what earlier calls
     * wrote.
     */
    private final XmlWriter html = new XmlWriter();
    private Book book;
    private final Chapter chapter;
    private final ElementRenderer renderer;

    public BookElementSelector(Chapter chapter, ElementRenderer renderer) {
        this.chapter = chapter;
        this.renderer = renderer;
    }

    @Override
    public String getText() {
        // When the renderer accepts no element, a translated "no figure" message is written
        // instead, so the output is never empty.
        boolean matchFound = false;

        for (ChapterElement element : chapter.getElements()) {
            if (renderer.accepts(element)) {
                matchFound = true;
                renderer.render(element, html);
            }
        }

        if (!matchFound) {
            new UIMessage(I18n.translate("label.there_is_no_figure")).renderTo(html);
        }

        return html.toString();
    }

    /**
     * Concatenates the arrays the renderer returns for each accepted element; a renderer that
     * keeps the base toJson contributes nothing, giving an empty array.
     */
    public final JsonArray toJson() {
        JsonArray array = new JsonArray();

        for (ChapterElement element : chapter.getElements()) {
            if (renderer.accepts(element)) {
                array.addAll(renderer.toJson(element));
            }
        }

        return array;
    }

}
