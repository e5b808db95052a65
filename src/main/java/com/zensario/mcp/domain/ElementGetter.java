/*
 * Returns one chapter element by elementId in MCP form, wrapped with the book of the element's
 * chapter.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.logging.Logger;

public class ElementGetter {

    private static final Logger logger = Logger.getLogger(ElementGetter.class.getName());

    public static JsonObject getElement(JsonObject args) {
        String elementId = args.getString("elementId");
        if (elementId == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementId");
        }
        // The element is fetched through ChapterElementHelper's cached finder.
        final ChapterElement element = ChapterElementHelper.findElementCached(elementId);
        if (element == null) {
            throw ErrorType.ELEMENT_NOT_EXIST.newException();
        }

        logger.info(String.format("get_element(%s)_by_%s", element, RequestContext.getUser()));

        // The book is reached through the element's chapter, so the element needs a chapter for
        // the response to be built.
        return JsonResponse.buildResponse(element.getChapter().getBook(), el -> {
            el.putValue("element", element.toJson(JsonMode.MCP));
        });
    }

}
