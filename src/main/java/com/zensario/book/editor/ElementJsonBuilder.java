package com.zensario.book.editor;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonArray;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides functionality to generate the HTML for the added elements in the chapter to the
 * editor.
 *
 */
public final class ElementJsonBuilder {

    /**
     * Generate the {@link JsonArray} for the elements.
     * @param currentId the current element id
     * @param chapter the chapter
     * @param elements the elements
     * @return the Json array
     */
    public static JsonArray toJsonAfter(String currentId, Chapter chapter,
            List<ChapterElement> elements) {
        // The chapter's own element order decides where the new elements are inserted.
        List<ChapterElement> chapterElements = chapter.getElements();
        ChapterElement currentElement = null;
        ChapterElement nextElement = null;
        if (StringUtils.isNotBlank(currentId)) {
            for (int i = 0; i < chapterElements.size(); i++) {
                ChapterElement element = chapterElements.get(i);
                // the currently selected element
                if (element.getId().equals(currentId)) {
                    currentElement = element;
                    // nextElement is set only when at least one element follows the current one.
                    // When the current element is last, the next id stays null.
                    if (i < chapterElements.size() - 1) {
                        // this is the element after the current element
                        nextElement = chapterElements.get(i + 1);
                    }
                    break;
                }
            }
        } else if (!chapterElements.isEmpty()) {
            // If currentId is given but not found, currentElement stays null.
            currentElement = chapterElements.get(chapterElements.size() - 1);
        }
        JsonArray array = new JsonArray();
        for (ChapterElement element : elements) {
            // set the right ids to the new elements
            ChapterElement newElement = element.duplicate(chapter);
            newElement.recordChange(currentElement != null ? currentElement.getId() : null,
                    nextElement != null ? nextElement.getId() : null, true);
            // Each copy becomes the anchor for the next one, so the copies keep their input order
            // and form a chain, and every copy gets the same next id.
            currentElement = newElement;
            array.addString(RendererFactory.create(newElement).toEditHtml());
        }
        // update the chapter
        chapter.updateContent();
        return array;
    }

}
