/*
 * Runs after a book update and forwards it to the book cache as BOOK_UPDATE.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class BookAfterUpdate implements ModelAction {
    @Override
    public final <M extends Model> void apply(M model) {
        BookCache.getInstance().onBookEvent(EventType.BOOK_UPDATE, (Book) model);
    }
}
