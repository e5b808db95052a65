/*
 * Deletes several elements of one chapter in a single edit. The ids arrive as a JSON array encoded
 * in a string and are all resolved first. They are then deleted together through
 * ChapterEditTransaction.runEdits, which checks access and that they share the first element's
 * chapter.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class DeleteElementsTool {

    public static JsonObject deleteElements(JsonObject request) {
        String elementIds = request.getString("elementIds");
        if (elementIds == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementIds");
        }

        // For example, the string ["e1","e2"] parses to a two-item array of ids.
        JsonArray elementsArray = new JsonParser(elementIds).parseArray();

        List<ChapterElement> elements = new ArrayList<>();
        // Any unknown id throws here, so nothing is deleted unless every id resolves. An empty
        // array reaches runEdits, which does nothing, and the call still reports success.
        elementsArray.forEachString(elementId -> {
            ChapterElement element = ChapterElementHelper.findElementCached(elementId);
            if (element == null) {
                throw ErrorType.ELEMENT_NOT_EXIST.newExceptionWithMessage(elementId);
            }
            elements.add(element);
        });

        ChapterEditTransaction.runEdits(elements, () -> {
            for (ChapterElement element : elements) {
                element.delete();
            }
            if (!elements.isEmpty()) {
                elements.get(0).getChapter().updateContent();
            }
        });
        return new JsonObject("success", true);
    }
}
