/*
 * Moves an element within its chapter so that it sits before or after another element. It resolves
 * the target position into the pair of neighbor ids the element should end up between. It then
 * hands both to ChapterElementHelper.updateElement inside a chapter edit transaction and refreshes
 * the chapter content.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MoveElementTool {

    public static JsonObject moveElement(JsonObject request) {
        String elementId = request.getString("elementId");
        if (StringUtils.isBlank(elementId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("elementId");
        }
        String beforeElementId = request.getString("beforeElementId");
        String afterElementId = request.getString("afterElementId");
        // At least one anchor is required; when both are given, beforeElementId wins and
        // afterElementId is ignored.
        if (StringUtils.isBlank(beforeElementId) && StringUtils.isBlank(afterElementId)) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("beforeElementId or afterElementId");
        }

        ChapterElement element = ChapterElementHelper.findElementCached(elementId);
        if (element == null) {
            throw ErrorType.ELEMENT_NOT_EXIST.newException();
        }
        Chapter chapter = element.getChapter();
        if (!chapter.getBook().canAccess(RequestContext.getUser())) {
            throw ErrorType.ILLEGAL_ACCESS.newException();
        }

        // The anchor is looked up only among the moved element's own chapter elements, so an
        // anchor from another chapter fails with ELEMENT_NOT_EXIST.
        List<ChapterElement> elements = chapter.getElements();
        String previousElementId = null;
        String nextElementId = null;
        // With elements [a, b, c], beforeElementId c gives previous b and next c; beforeElementId
        // a gives a null previous, the first position.
        if (StringUtils.isNotBlank(beforeElementId)) {
            boolean found = false;
            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).getId().equals(beforeElementId)) {
                    found = true;
                    nextElementId = beforeElementId;
                    previousElementId = i > 0 ? elements.get(i - 1).getId() : null;
                    break;
                }
            }
            if (!found) {
                throw ErrorType.ELEMENT_NOT_EXIST.newException();
            }
        } else {
            boolean found = false;
            // With [a, b, c], afterElementId a gives previous a and next b; afterElementId c gives
            // a null next.
            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).getId().equals(afterElementId)) {
                    found = true;
                    previousElementId = afterElementId;
                    nextElementId = i + 1 < elements.size() ? elements.get(i + 1).getId() : null;
                    break;
                }
            }
            if (!found) {
                throw ErrorType.ELEMENT_NOT_EXIST.newException();
            }
        }

        // These are copied into effectively final variables so the lambda can capture them.
        final String finalPreviousElementId = previousElementId;
        final String finalNextElementId = nextElementId;
        ChapterEditTransaction.runEdit(chapter, () -> {
            ChapterElementHelper.updateElement(elementId, elementId, finalPreviousElementId, finalNextElementId);
            chapter.updateContent();
        });
        return new JsonObject("success", true);
    }

}
