/*
 * Fills a listing with the figure entries from the factory's outline for one chapter. For a
 * list-of-figures chapter or a part, each chapter that has figures gets an entry ahead of them.
 * Other types add only the figures, and chapters without figures contribute nothing.
 */
package com.zensario.book.domain;

import com.zensario.pdf.component.listing.ListingComponent;

import static com.zensario.book.domain.ChapterType.LIST_OF_FIGURES;
import static com.zensario.book.domain.ChapterType.PART;

final class FigureListComponent extends ListingComponent {

    private Chapter chapter;

    private ChapterType type;

    private ChapterComponentFactory factory;

    FigureListComponent(ChapterComponentFactory factory, boolean isEmpty, Chapter chapter, ChapterType type) {
        super(isEmpty);
        this.factory = factory;
        this.chapter = chapter;
        this.type = type;
    }

    @Override
    protected final void build() {
        for (OutlineNode entry : factory.getEntriesFor(chapter)) {
            if (!entry.figures.isEmpty()) {
                if (type == LIST_OF_FIGURES || type == PART) {
                    addEntry(entry.chapterId, entry.title, entry.type);
                }
                for (OutlineNode figure : entry.figures) {
                    addEntry(figure.chapterId, figure.title, figure.type);
                }
            }
        }
    }

}
