/*
 * Fills a listing with the code entries from the factory's outline for one chapter. For a
 * list-of-codes chapter or a part, each chapter that contains code gets its own entry ahead of its
 * code entries. Other types add only the code entries, and chapters without code add nothing.
 */
package com.zensario.book.domain;

import com.zensario.pdf.component.listing.ListingComponent;

import static com.zensario.book.domain.ChapterType.LIST_OF_CODES;
import static com.zensario.book.domain.ChapterType.PART;

final class CodeListComponent extends ListingComponent {

    private Chapter chapter;

    private ChapterType type;

    private ChapterComponentFactory factory;

    CodeListComponent(ChapterComponentFactory factory, boolean isEmpty, Chapter chapter, ChapterType type) {
        super(isEmpty);
        this.factory = factory;
        this.chapter = chapter;
        this.type = type;
    }

    @Override
    protected final void build() {
        for (OutlineNode entry : factory.getEntriesFor(chapter)) {
            if (!entry.codes.isEmpty()) {
                if (type == LIST_OF_CODES || type == PART) {
                    addEntry(entry.chapterId, entry.title, entry.type);
                }
                for (OutlineNode code : entry.codes) {
                    addEntry(code.chapterId, code.title, code.type);
                }
            }
        }
    }

}
