/*
 * Returns the elements of one chapter in MCP form, looked up by chapterId and wrapped with the
 * chapter's book.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.logging.Logger;

public class ChapterGetter {

    private static final Logger logger = Logger.getLogger(ChapterGetter.class.getName());

    public static JsonObject getChapter(JsonObject args) {
        String chapterId = args.getString("chapterId");
        // Only null counts as missing here; an empty or blank id is passed on to the lookup
        // instead.
        if (chapterId == null) {
            throw ErrorType.REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("chapterId");
        }
        Chapter chapter = Chapter.findById(chapterId);
        if (chapter == null) {
            throw ErrorType.CHAPTER_NOT_EXIST.newException();
        }

        logger.info(String.format("get_chapter(%s)_by_%s", chapter, RequestContext.getUser()));

        return JsonResponse.buildResponse(chapter.getBook(), el -> {
            el.putArray("elements", (array) -> {
                // Elements are written in the order getElements returns them.
                for (ChapterElement element : chapter.getElements()) {
                    array.addValue(element.toJson(JsonMode.MCP));
                }
            });
        });
    }

}
