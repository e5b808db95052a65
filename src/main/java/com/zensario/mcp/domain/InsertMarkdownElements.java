/*
 * Converts a markdown string into chapter elements inserted at one position in a chapter.
 * chapterId, beforeElementId or afterElementId picks the target, and the user must be able to
 * access the chapter's book. The ids of the elements just before and after the insertion point are
 * computed before anything changes. The conversion runs inside a chapter edit, and each element
 * the converter produced is returned in MCP form.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.CHAPTER_NOT_EXIST;
import static com.zensario.ErrorType.ELEMENT_NOT_EXIST;
import static com.zensario.ErrorType.ILLEGAL_ACCESS;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.book.domain.ChapterElementHelper.findElementCached;
import static com.zensario.json.JsonConverter.buildObject;
import static com.zensario.mcp.domain.ChapterEditTransaction.runEdit;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.MarkdownConverter;

public final class InsertMarkdownElements {

    public static JsonObject insertMarkdown(JsonObject request) {
        var chapterId = request.getString("chapterId");
        var beforeElementId = request.getString("beforeElementId");
        var afterElementId = request.getString("afterElementId");
        var markdown = request.getString("markdown");
        // Only a missing markdown value is rejected; an empty or whitespace-only string is passed
        // on to the converter.
        if (markdown == null) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("markdown");
        }
        Chapter chapter = null;
        ChapterElement targetElement = null;
        boolean insertBefore = false;
        // Only the first non-blank of chapterId, beforeElementId and afterElementId is used, in
        // that order.
        if (isNotBlank(chapterId)) {
            chapter = Chapter.findById(chapterId);
            if (chapter == null) {
                throw CHAPTER_NOT_EXIST.newException();
            }
        } else if (isNotBlank(beforeElementId)) {
            targetElement = findElementCached(beforeElementId);
            insertBefore = true;
        } else if (isNotBlank(afterElementId)) {
            targetElement = findElementCached(afterElementId);
        } else {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("chapterId or beforeElementId or afterElementId");
        }
        if (targetElement == null && chapter == null) {
            throw ELEMENT_NOT_EXIST.newException();
        }
        if (chapter == null) {
            chapter = targetElement.getChapter();
        }
        var targetChapter = chapter;
        if (!targetChapter.getBook().canAccess(RequestContext.getUser())) {
            throw ILLEGAL_ACCESS.newException();
        }
        var chapterElements = targetChapter.getElements();
        // A chapter-only request targets the chapter's last element. An empty chapter gives no
        // target, and both neighbour ids stay null.
        if (targetElement == null && !chapterElements.isEmpty()) {
            targetElement = chapterElements.get(chapterElements.size() - 1);
        }
        int targetIndex = -1;
        if (targetElement != null) {
            for (int i = 0; i < chapterElements.size(); i++) {
                if (chapterElements.get(i).getId().equals(targetElement.getId())) {
                    targetIndex = i;
                    break;
                }
            }
        }
        String previousElementId;
        String nextElementId;
        // For elements [A, B, C]: before A gives previous null and next A; after B gives previous
        // B and next C; after C gives next null. If the target is not in the list, the index stays
        // -1 and the far neighbour is null.
        if (insertBefore) {
            nextElementId = targetElement.getId();
            previousElementId = targetIndex > 0 ? chapterElements.get(targetIndex - 1).getId() : null;
        } else if (targetElement != null) {
            previousElementId = targetElement.getId();
            nextElementId = targetIndex >= 0 && targetIndex + 1 < chapterElements.size()
                    ? chapterElements.get(targetIndex + 1).getId() : null;
        } else {
            previousElementId = null;
            nextElementId = null;
        }
        var array = new JsonArray();
        runEdit(targetChapter, () -> {
            var converter = new MarkdownConverter();
            // The converter receives the chapter and both neighbour ids computed above. The
            // elements it created are read back through getElements for the response.
            converter.convert(targetChapter, markdown, previousElementId, nextElementId);
            converter.getElements().forEach(element -> array.addValue(element.toJson(JsonMode.MCP)));
        });
        return buildObject(result -> {
            result.putBoolean("success", true);
            result.putValue("elements", array);
        });
    }
}
