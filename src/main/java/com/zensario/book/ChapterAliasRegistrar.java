/*
 * Keeps the alias registry used by BookUtils.findBookIdByAlias, filled from chapter aliases and
 * from element aliases read within ten book contexts, and tied to the alias add and remove events.
 */
package com.zensario.book;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.model.ModelQueries;

public final class ChapterAliasRegistrar extends BotRequestFilter {
    public static final ChapterAliasRegistrar INSTANCE = new ChapterAliasRegistrar();

    private ChapterAliasRegistrar() {
        // Passes the alias add and remove event types and the key name "alias" to the base filter.
        super(EventType.CHAPTER_ALIAS_ADD, EventType.CHAPTER_ALIAS_REMOVE, "alias");
    }

    @Override
    protected final void loadEntries() {
        ModelQueries.forEach(Chapter.class, condition -> condition.addIsNotNull("R_ALIAS"), chapter -> {
            restoreKey(chapter.getRegisterableAlias());
        });

        // element aliases are read once in each of the ten book contexts
        for (int i = 0; i < 10; i++) {
            try {
                RequestContext.cacheModel(new Book(i));
                ModelQueries.forEach(ChapterElement.class, condition -> condition.addIsNotNull("R_ALIAS"), element -> {
                    restoreKey(element.getRegisterableAlias());
                });
            } finally {
                // Clears each pass's Book so the next pass and later request code never see a
                // leftover context book, even after a failing query.
                RequestContext.removeModel(Book.class);
            }
        }
    }
}
