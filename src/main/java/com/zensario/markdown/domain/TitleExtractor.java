/*
 * Takes the first HEADING1 element as the chapter title. The constructor sets the title with its
 * tags removed. finish removes that element and, when it is the only HEADING1, passes every other
 * heading through changeLevel(1). The element list is changed in place, and finish must be called
 * only once, after construction: a second call would remove whatever element then sits at the same
 * index.
 */
package com.zensario.markdown.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.List;

final class TitleExtractor {

    private final List<ChapterElement> elements;
    /**
     * Holds -1 when there is no HEADING1; in that case no title is set and nothing is removed.
     */
    private final int titleIndex;
    private final long h1Count;

    TitleExtractor(Chapter chapter, List<ChapterElement> elements) {
        this.elements = elements;

        int index = -1;
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getStyleType() == StyleType.HEADING1) {
                index = i;
                break;
            }
        }

        this.titleIndex = index;
        this.h1Count = this.elements.stream().filter(element -> {
            if (element.getStyleType() == StyleType.HEADING1) {
                return true;
            }
            return false;
        }).count();

        if (this.titleIndex >= 0) {
            String title = elements.get(this.titleIndex).getContent();
            chapter.setTitle(TextMode.REMOVE_TAG.get(title));
        }
    }

    final List<ChapterElement> finish() {
        // Levels change only when there is exactly one HEADING1; with two or more, every heading
        // keeps its style.
        if (this.h1Count == 1) {
            for (int i = 0; i < this.elements.size(); i++) {
                if (i != this.titleIndex && this.elements.get(i).isHeading()) {
                    ChapterElement element = this.elements.get(i);
                    element.setStyleType(element.getStyleType().changeLevel(1));
                }
            }
        }

        if (this.titleIndex >= 0) {
            // Runs after the loop, so titleIndex still points at the title element while the other
            // headings are shifted; the int argument selects removal by index.
            this.elements.remove(titleIndex);
        }
        return this.elements;
    }

}
