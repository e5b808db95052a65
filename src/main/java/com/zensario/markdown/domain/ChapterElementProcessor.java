/*
 * Cleans a chapter's element list in passes. It drops blank text and table elements, tags and
 * normalizes the rest, merges runs of ordered lists, flags the first ordered list after each
 * heading as renumbered, and turns single-line code into a command. The list passed in is changed
 * by the removal; the merged list that is returned is a new list.
 */
package com.zensario.markdown.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ChapterElementProcessor {

    public final List<ChapterElement> normalize(List<ChapterElement> elements, String chapterId) {
        // Removal runs before merging, so a blank text element between two ordered lists no longer
        // separates them, and they merge below.
        elements.removeIf(element -> {
            return (element.isText() || element.isTable()) && StringUtils.isBlank(element.getContent());
        });

        for (ChapterElement element : elements) {
            element.setAttribute("R_CHAPTER_ID", chapterId);
            element.normalizeContent();
        }

        List<ChapterElement> mergedElements = new ArrayList<>();
        ChapterElement lastElement = null;
        for (ChapterElement element : elements) {
            if (lastElement == null) {
                lastElement = element;
                mergedElements.add(lastElement);
            } else if (lastElement.getStyleType() == StyleType.ORDERED_LIST && element.getStyleType() == StyleType.ORDERED_LIST) {
                lastElement.setContent(lastElement.getContent() + "\n" + element.getContent());
            } else {
                lastElement = element;
                mergedElements.add(lastElement);
            }
        }

        // Starts true, so the first ordered list in the chapter is flagged. For [H2, OL, P, OL,
        // H2, OL], the first and third lists get the flag.
        boolean renumber = true;
        for (ChapterElement element : mergedElements) {
            StyleType style = element.getStyleType();
            if (renumber && style == StyleType.ORDERED_LIST) {
                element.setConfig("renumbered", true);
                renumber = false;
            } else if (style.isHeading()) {
                renumber = true;
            }
        }

        for (ChapterElement element : mergedElements) {
            if (element.getStyleType() == StyleType.CODE) {
                String content = element.getContent();
                // Code with no line break becomes a COMMAND; null content stays CODE.
                if (content != null && !content.contains("\n")) {
                    element.setStyleType(StyleType.COMMAND);
                }
            }
        }

        return mergedElements;
    }

}
