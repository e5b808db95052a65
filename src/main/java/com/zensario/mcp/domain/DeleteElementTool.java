/*
 * Deletes one chapter element by id. The element must exist and its book must be accessible to the
 * current user. The deletion and a content refresh then run through
 * ChapterEditTransaction.runEdit, which adds the transaction, the lock and the timestamp.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonObject;

public final class DeleteElementTool {

    public static JsonObject deleteElement(JsonObject request) {
        String elementId = request.getString("elementId");
        if (elementId == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementId");
        }

        ChapterElement element = ChapterElementHelper.findElementCached(elementId);
        // An unknown id fails here with ELEMENT_NOT_EXIST, before anything is changed.
        if (element == null) {
            throw ErrorType.ELEMENT_NOT_EXIST.newException();
        }

        if (!element.getChapter().getBook().canAccess(RequestContext.getUser())) {
            throw ErrorType.ILLEGAL_ACCESS.newException();
        }

        ChapterEditTransaction.runEdit(element.getChapter(), () -> {
            element.delete();
            element.getChapter().updateContent();
        });

        return new JsonObject("success", true);
    }
}
