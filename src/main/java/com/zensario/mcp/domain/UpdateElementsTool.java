/*
 * Updates several elements of one chapter from a batch. The elements parameter is a JSON array,
 * encoded in a string, of objects with elementId and content. Each object is resolved and applied
 * to its element, then all are saved together through ChapterEditTransaction.runEdits, which
 * checks access and that they share the first element's chapter.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.util.ArrayList;
import java.util.List;

public final class UpdateElementsTool {

    public static JsonObject updateElements(JsonObject request) {
        String elements = request.getString("elements");
        if (elements == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elements");
        }

        JsonArray elementsArray = new JsonParser(elements).parseArray();

        List<ChapterElement> result = new ArrayList<>();
        // The input [{"elementId":"e1","content":"Hi"}] updates one element. A missing field or an
        // unknown id throws inside this loop, before runEdits, so save is never called.
        elementsArray.forEachObject(element -> {
            String elementId = element.getString("elementId");
            if (elementId == null) {
                throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementId");
            }
            ChapterElement elementModel = ChapterElementHelper.findElementCached(elementId);
            if (elementModel == null) {
                throw ErrorType.ELEMENT_NOT_EXIST.newExceptionWithMessage(elementId);
            }

            String content = element.getString("content");
            if (content == null) {
                throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("content");
            }

            if (elementModel.isImage()) {
                elementModel.setConfig("caption", content);
            } else {
                elementModel.setContent(content);
            }

            result.add(elementModel);
        });

        // An empty array makes runEdits return at once, and the response still reports success
        // with an empty elements list.
        ChapterEditTransaction.runEdits(result, () -> {
            for (ChapterElement element : result) {
                element.save();
            }
        });
        return JsonConverter.buildObject(json -> {
            json.putBoolean("success", true);
            json.putArray("elements", b -> result.forEach(p -> b.addValue(p.toJson(JsonMode.MCP))));
        });
    }

}
