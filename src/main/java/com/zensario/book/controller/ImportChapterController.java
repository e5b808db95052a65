/*
 * Imports chapters from other books into a target book. The form is shown only to the book's
 * owner. Saving is also allowed for collaborators and reviewers; it passes the chosen chapter ids
 * to ChapterInserter, which either copies the chapters or inserts them without copying, depending
 * on the request type.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterInserter;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public class ImportChapterController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    @MethodDescription(description = "book")
    public ViewResult load(Book book) {
        JsonObject json = new JsonObject();
        json.putValue("book", book.toJson(JsonMode.SIMPLE));
        return new ViewResult("ChapterImport", json);
    }

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
    @Transactional
    public void save(Book book, JsonObject json) {
        // Only the exact type "by_copy" selects copying; any other value or a missing type inserts
        // without copying.
        boolean copy = "by_copy".equals(json.getString("type"));

        String[] ids = JsonConverter.toStringArray(json.getArray("chapter"));
        // An empty chapter list is a no-op, and no ChapterInserter is created.
        if (ids.length > 0) {
            new ChapterInserter(book).insertChapters(ids, copy);
        }
    }
}
