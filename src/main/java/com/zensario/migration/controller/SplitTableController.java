/*
 * Pages and actions for books whose stored split key differs from the bucket
 * ChapterTables.hashBucket gives their id. load lists one book's chapters, including those reached
 * through its time tags, and all lists every book, article or blog whose key is not current. The
 * work itself is a SplitTableWork submitted to WorkManager, and the submit result is returned as
 * JSON.
 */
package com.zensario.migration.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.migration.SplitTableWork;
import com.zensario.model.ChapterTables;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.work.WorkManager;

public class SplitTableController extends BaseController {

    /**
     * Reachable by a writer who owns the book; "tag" is filled only for chapters that
     * chaptersWithTags added from a time tag.
     */
    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public ViewResult load(Book book) {
        JsonObject data = new JsonObject();
        data.putValue("book", book.toJson(JsonMode.SIMPLE));
        data.putArray("chapters", a -> {
            for (Chapter chapter : ChapterTables.chaptersWithTags(book)) {
                a.addObject(o -> {
                    o.putString("id", chapter.getId());
                    o.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                    o.putString("tag", chapter.getStringAttribute("tagName"));
                });
            }
        });
        return new ViewResult("SplitTable", data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult all() {
        JsonObject data = new JsonObject();
        data.putArray("books", a -> {
            // Only the three document types are read, sorted by title ascending, and the list is
            // built in that order.
            for (Book book : ModelQueries.findAll(Book.class, c ->
                    c.addInValues("R_TYPE", DocumentType.BOOK, DocumentType.ARTICLE, DocumentType.BLOG), OrderBy.asc("R_TITLE"))) {
                // Books already in their current bucket are skipped, so the list holds only those
                // still needing the split.
                if (ChapterTables.isSplitKeyCurrent(book)) { continue; }
                a.addObject(o -> {
                    o.putString("id", book.getId());
                    o.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                });
            }
        });
        return new ViewResult("AllSplitTable", data);
    }

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    public JsonObject migrate(Book book) {
        return WorkManager.instance.submit(new SplitTableWork(book));
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject migrateAny(Book book) {
        return WorkManager.instance.submit(new SplitTableWork(book));
    }
}
