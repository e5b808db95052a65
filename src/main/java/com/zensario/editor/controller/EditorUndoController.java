/*
 * Undoes or redoes the latest history command for the editor named in the request's editor header,
 * holding the chapter's lock so this cannot interleave with other edits of the same chapter.
 * Either method returns the command's JSON, or null when there is nothing to apply.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.editor.history.CommandResponse;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.json.JsonObject;

import java.util.concurrent.locks.Lock;

public class EditorUndoController extends BaseController {

    @AccessControl2(roles = {Role.WRITER}, handler = EditorChapterElementAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject undo(Chapter chapter) {
        // The same per-chapter lock as the restyle and markdown upload paths, so history replay
        // waits for them.
        Lock lock = EditorLockRegistry.lockForChapter(chapter);
        lock.lock();

        try {
            CommandResponse response;
            // A null response means there is nothing to undo for this editor, and the method falls
            // through to return null.
            if ((response = HistoryRegistry.getInstance().undo(this.request.getHeader("editor"))) != null) {
                return response.toJson();
            }
        } finally {
            // Runs even when undo throws or finds nothing, refreshing chapter content before the
            // lock is released.
            chapter.updateContent();
            lock.unlock();
        }
        return null;
    }

    @AccessControl2(roles = {Role.WRITER}, handler = EditorChapterElementAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject redo(Chapter chapter) {
        Lock lock = EditorLockRegistry.lockForChapter(chapter);
        lock.lock();

        try {
            CommandResponse response;
            // Mirrors undo: a null response returns null, and the finally block still refreshes
            // the chapter.
            if ((response = HistoryRegistry.getInstance().redo(this.request.getHeader("editor"))) != null) {
                return response.toJson();
            }
        } finally {
            chapter.updateContent();
            lock.unlock();
        }
        return null;
    }
}
