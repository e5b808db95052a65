/*
 * Wraps chapter edits so the change runs inside one SQL transaction and under the chapter's editor
 * lock, then records the chapter as updated. runEdits first checks batch edits, confirming book
 * access and that the elements share one chapter, and then delegates to runEdit.
 */
package com.zensario.mcp.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.editor.controller.EditorLockRegistry;

import java.util.List;

public final class ChapterEditTransaction {

    public static void runEdit(Chapter chapter, Runnable action) {
        SqlTransaction.execute(() -> {
            RequestContext.cacheModel(chapter.getBook());
            // The timestamp is marked inside the lock and only after the action returns; if the
            // action throws, the chapter is not marked.
            EditorLockRegistry.runWithLock(chapter, () -> {
                action.run();
                ChapterTimestamps.getInstance().markChapterUpdated(chapter);
            });
        });
    }

    public static void runEdits(List<ChapterElement> elements, Runnable action) {
        if (elements.isEmpty()) {
            return;
        }

        Chapter chapter = elements.get(0).getChapter();
        if (!chapter.getBook().canAccess(RequestContext.getUser())) {
            throw ErrorType.ILLEGAL_ACCESS.newException();
        }

        // Index 0 is skipped because it defines the chapter the others are compared against. An
        // empty list returned earlier, with no access check and no transaction.
        for (int i = 1; i < elements.size(); i++) {
            if (chapter.isForeignElement(elements.get(i))) {
                throw ErrorType.ILLEGAL_ACCESS.newException();
            }
        }

        runEdit(chapter, action);
    }

}
