/*
 * Toggles the indent flag on chapter elements chosen by id and returns each one's edit HTML keyed
 * by its id. indent and outdent both hand the request to applyIndent with a flag. applyIndent runs
 * the whole batch inside EditorLockRegistry.runWithLock for the chapter and refreshes the chapter
 * content once at the end.
 */
package com.zensario.editor.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonObject;

/**
 * 要素をインデントするコントローラー。
 */
public class EditorIndentController extends BaseController {
    /**
     * インデントする。
     * @param parameters 選択したインデントする要素
     * @return インデント後の要素のデータ
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public JsonObject indent(JsonObject parameters) {
        return applyIndent(parameters, true);
    }

    /**
     * 字下げを削除する。
     * @param parameters 選択したインデントする要素
     * @return インデント後の要素のデータ
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public JsonObject outdent(JsonObject parameters) {
        return applyIndent(parameters, false);
    }

    /**
     * Ids that find no element are skipped without error, but an element from another chapter
     * aborts the whole call. A save happens only when the flag actually changes. For example,
     * outdenting an element that is not indented writes nothing, yet its HTML is still put into
     * the result.
     */
    private static JsonObject applyIndent(JsonObject parameters, boolean indent) {
        Chapter chapter = RequestContext.requireModel(Chapter.class);
        JsonObject result = new JsonObject();
        EditorLockRegistry.runWithLock(chapter, () -> {
            parameters.forEachString("ids", id -> {
                ChapterElement element = ChapterElementHelper.findElement(id);
                if (element != null) {
                    if (chapter.isForeignElement(element)) {
                        throw new IllegalArgumentException();
                    }
                    // The current state is read first so that elements already in the wanted state
                    // are not rewritten.
                    boolean indented = element.isIndent();
                    if (indent) {
                        if (!indented) {
                            element.setConfig("indent", Boolean.TRUE);
                            element.save();
                        }
                    } else {
                        if (indented) {
                            element.setConfig("indent", null);
                            element.save();
                        }
                    }
                    result.putString(element.getId(),
                            RendererFactory.create(element).toEditHtml());
                }
            });
            // This is called once after all ids are handled and is still inside the lock, so the
            // chapter content reflects every changed element.
            chapter.updateContent();
        });
        return result;
    }
}
