/*
 * Fills a listing with the table entries from the factory's outline for one chapter. For a
 * list-of-tables chapter or a part, each chapter that has tables gets an entry ahead of them.
 * Other types add only the table entries, and chapters without tables add nothing.
 */
package com.zensario.book.domain;

import com.zensario.pdf.component.listing.ListingComponent;

import static com.zensario.book.domain.ChapterType.LIST_OF_TABLES;
import static com.zensario.book.domain.ChapterType.PART;

final class TableListComponent extends ListingComponent {

    private Chapter chapter;

    private ChapterType type;

    private ChapterComponentFactory factory;

    TableListComponent(ChapterComponentFactory factory, boolean isEmpty, Chapter chapter, ChapterType type) {
        super(isEmpty);
        this.factory = factory;
        this.chapter = chapter;
        this.type = type;
    }

    @Override
    protected final void build() {
        for (OutlineNode entry : factory.getEntriesFor(chapter)) {
            if (!entry.tables.isEmpty()) {
                if (type == LIST_OF_TABLES || type == PART) {
                    addEntry(entry.chapterId, entry.title, entry.type);
                }
                for (OutlineNode table : entry.tables) {
                    addEntry(table.chapterId, table.title, table.type);
                }
            }
        }
    }

}
