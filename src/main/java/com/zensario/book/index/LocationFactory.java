package com.zensario.book.index;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;

/**
 * Factory that maps a content element reference (chapter/element) to an {@link IndexTarget}
 * location — the anchor or link an index entry points to. The default implementation
 * creates an {@link AnchorTarget} pointing to {@code #<elementId>}. Subclass to customise
 * how index entries are linked.
 */
public class LocationFactory {
    /**
     * Keyed by element id alone, so all marks in one element link to the same anchor; the chapter
     * is ignored.
     */
    public AnchorTarget createTarget(Chapter chapter, ChapterElement element) {
        return new AnchorTarget("#" + element.getId());
    }
}
