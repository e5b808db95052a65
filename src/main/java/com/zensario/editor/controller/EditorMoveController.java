/*
 * Moves a contiguous run of chapter elements, from first to last, to a new place between two
 * neighbour ids sent by the client. Both end elements must exist and belong to the current chapter
 * before the chapter lock is taken. The ordering and position checks then run under the lock, and
 * a successful move is pushed to the edit history as a MoveCommand before the chapter content is
 * refreshed.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.MoveCommand;
import com.zensario.json.JsonObject;

/**
 * 要素を移動するコントローラー。
 */
public class EditorMoveController extends BaseController {
    /**
     * 操作の情報をロードして、要素を移動する。
     * @param content JSONオブジェクト
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public void load(JsonObject content) {
        // A missing end element is reported as ELEMENT_REMOVED, which is distinct from the
        // ordering errors raised inside the lock.
        ChapterElement first = ChapterElementHelper.findElement(content.getString("first"));
        if (first == null) {
            throw ErrorType.ELEMENT_REMOVED.newException();
        }
        ChapterElement last = ChapterElementHelper.findElement(content.getString("last"));
        if (last == null) {
            throw ErrorType.ELEMENT_REMOVED.newException();
        }
        Chapter chapter = RequestContext.requireModel(Chapter.class);
        if (chapter.isForeignElement(first)
                || chapter.isForeignElement(last)) {
            throw new IllegalArgumentException();
        }

        // 内容をロックする。
        EditorLockRegistry.runWithLock(chapter, () -> {
            ElementPositionChecker r = new ElementPositionChecker(chapter);
            if (! r.isBefore(first, last)) {
                // 一列に並んでいない場合。
                throw ErrorType.ELEMENT_ORDER_CHANGED.newException();
            }
            // previous_id and next_id name the target neighbours. They are passed on unchanged to
            // the position check, the update and the history command.
            String previousId = content.getString("previous_id");
            String nextId = content.getString("next_id");
            // first要素からlast要素まで、新しい位置に移動する場合。
            if (r.isPositionedBetween(first, last, previousId, nextId)) {
                // 要素を実際に移動する。
                ChapterElementHelper.updateElement(first.getId(), last.getId(),
                        previousId, nextId);
                // The before_ ids come from the client and describe where the run sat before the
                // move. They are not checked here and are used only to build the history command.
                String beforePreviousId = content.getString("before_previous_id");
                String beforeNextId = content.getString("before_next_id");
                HistoryRegistry.getInstance().push(new MoveCommand(first, last, beforePreviousId, beforeNextId, previousId, nextId), request);
                // Only this branch changes data. If the run is not positioned between the targets
                // but isNeighborsMatch holds, the call returns without saving or recording
                // anything.
                chapter.updateContent();
            } else if (! r.isNeighborsMatch()) {
                // データが内部エラーになっている場合。
                throw ErrorType.ELEMENT_UNLINKED.newException();
            }
        });
    }
}
