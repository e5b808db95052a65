/*
 * Removes the stored data tied to a publishing. Every publishing first raises a remove event on
 * the navigator cache. Only time-tag publishings then go on to delete their links and to run one
 * batch that deletes link rows, element rows, export files and chapters, executed together at the
 * end. The publishing id is used as the R_BOOK_ID value in every condition of that batch.
 */
package com.zensario.book.domain;

import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.domain.navigation.PublishingRemoveEvent;
import com.zensario.model.ChapterTables;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.executor.BatchBuilder;

/**
 * <p>
 * Removes all data related to the publishing.
 * </p>
 */
public final class ChapterCleaner {

    public final void clean(Publishing publishing) {
        NavigatorCache.INSTANCE.publish(new PublishingRemoveEvent(publishing));
        if (!publishing.isTimeTag()) {
            return;
        }
        new LinkRemover().deleteByPublishing(publishing);
        String id = publishing.getId();
        // The same id serves as the book id for the chapter subqueries below.
        String bookId = id;
        BatchBuilder batch = new BatchBuilder();
        batch.add(statement -> {
            // The link and element rows are queued before the chapters, since their subqueries
            // select from R_CHAPTER and would find nothing once the chapters were deleted.
            statement.append(String.format("DELETE FROM %s_L_R", ChapterTables.defaultTableName()));
            statement.append("WHERE R_GROUP IN (SELECT R_ID FROM R_CHAPTER WHERE R_BOOK_ID = ?)");
            statement.addParam(bookId);
        });
        batch.add(statement -> {
            statement.append(String.format("DELETE FROM %s_R", ChapterTables.defaultTableName()));
            statement.append("WHERE R_CHAPTER_ID IN (SELECT R_ID FROM R_CHAPTER WHERE R_BOOK_ID = ?)");
            statement.addParam(bookId);
        });
        ChapterElementHelper.executeElementQuery(
                batch,
                condition -> condition.addInSubquery(
                        "R_CHAPTER_ID",
                        "R_ID",
                        "R_CHAPTER",
                        condition2 -> condition2.addEqual("R_BOOK_ID", id)
                )
        );
        // Removes export files attached either to the publishing itself or to any of its chapters,
        // including a reader's chapter PDF, which keeps the requested chapter id and the publishing id.
        batch.addModel(
                ExportFile.class,
                condition -> {
                    // OR makes a file match if any one of the three conditions holds.
                    condition.setClauseType(ConditionClauseType.OR);
                    condition.addEqual("R_REFERENCE", publishing.getId());
                    condition.addEqual("R_PUBLISHING_ID", publishing.getId());
                    condition.addInSubquery(
                            "R_REFERENCE",
                            "R_ID",
                            "R_CHAPTER",
                            condition2 -> condition2.addEqual("R_BOOK_ID", id)
                    );
                }
        );
        // The chapters are queued last, after every statement whose subquery depends on them.
        batch.addModel(
                Chapter.class,
                condition -> condition.addEqual("R_BOOK_ID", id)
        );
        batch.execute();
    }

}
