package com.zensario.book.domain.render;

/**
 * Table renderer: the element's content is the table's html, written inside the element's div.
 */
public final class TableElement extends BaseElement {

    public TableElement() {
        super("div");
    }
}
