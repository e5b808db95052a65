/*
 * Fills a contents listing from the factory's outline for one chapter. A TOC or part chapter adds
 * one entry per outline node, and other types add none of those. When level is above zero, each
 * node's headings are then added down to that depth.
 */
package com.zensario.book.domain;

import com.zensario.pdf.component.listing.ListingComponent;
import com.zensario.pdf.syntax.interactive.OutlineType;

import static com.zensario.book.domain.ChapterType.PART;
import static com.zensario.book.domain.ChapterType.TOC;

final class TocComponent extends ListingComponent {

    private Chapter chapter;

    private ChapterType type;

    private int level;

    private ChapterComponentFactory factory;

    TocComponent(ChapterComponentFactory factory, boolean isEmpty, Chapter chapter, ChapterType type, int level) {
        super(isEmpty);
        this.factory = factory;
        this.chapter = chapter;
        this.type = type;
        this.level = level;
    }

    @Override
    protected final void build() {
        for (OutlineNode entry : factory.getEntriesFor(chapter)) {
            if (type == TOC || type == PART) {
                addEntry(entry.chapterId, entry.title, entry.type);
            }
            // A level of zero or below adds no headings at all.
            if (level > 0) {
                // add headings up to the given level
                for (OutlineNode heading : entry.headings) {
                    // Level n admits HEADING1 through HEADINGn, so level 2 lists HEADING1 and
                    // HEADING2; any heading type outside HEADING1 to HEADING5 is never added.
                    if (level > 0 && (heading.type == OutlineType.HEADING1
                            || heading.type == OutlineType.HEADING2 && level > 1
                            || heading.type == OutlineType.HEADING3 && level > 2
                            || heading.type == OutlineType.HEADING4 && level > 3
                            || heading.type == OutlineType.HEADING5 && level > 4)
                    ) {
                        addEntry(heading.chapterId, heading.title, heading.type);
                    }
                }
            }
        }
    }

}
