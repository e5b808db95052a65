/*
 * Updates one element's text and returns the saved element. Images take the new text as their
 * caption config; other elements take it as content. The value is set first, then saved through
 * ChapterEditTransaction.runEdit, so the save runs in a transaction, under the chapter lock, and
 * marks the chapter updated.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public final class UpdateElementTool {

    public static JsonObject updateElement(JsonObject request) {
        String elementId = request.getString("elementId");
        String content = request.getString("content");
        // Both parameters are read before either is checked, so a request missing both reports
        // elementId.
        if (elementId == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementId");
        }
        if (content == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("content");
        }

        ChapterElement element = ChapterElementHelper.findElementCached(elementId);
        if (element == null) {
            throw ErrorType.ELEMENT_NOT_EXIST.newException();
        }

        if (!element.getChapter().getBook().canAccess(RequestContext.getUser())) {
            throw ErrorType.ILLEGAL_ACCESS.newException();
        }

        if (element.isImage()) {
            element.setConfig("caption", content);
        } else {
            element.setContent(content);
        }

        ChapterEditTransaction.runEdit(element.getChapter(), element::save);
        return JsonConverter.buildObject(json -> {
            json.putBoolean("success", true);
            json.putValue("element", element.toJson(JsonMode.MCP));
        });
    }

}
