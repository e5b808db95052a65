/*
 * Runs after a book is created. The book cache always receives a BOOK_CREATE event, and non-visual
 * books on a Tomcat deployment also get a BOOK watch keyed by the book's id.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;
import com.zensario.util.AppUtils;

public class BookAfterCreate implements ModelAction {
    @Override
    public final <M extends Model> void apply(M model) {
        Book book = (Book) model;

        BookCache.getInstance().onBookEvent(EventType.BOOK_CREATE, book);

        if (book.isVisual()) return;
        if (AppUtils.isTomcatDeployment()) {
            Watches.createWatch(WatchType.BOOK, model.getId());
        }
    }
}
