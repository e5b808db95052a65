/*
 * Builds a chapter's breadcrumb as nested JSON: the chapter sits under the book's "next" key, and
 * each enclosing project, from the book's project up through its parents, wraps the chain built so
 * far under its own "next". Callers without read or edit rights on the book get a 401 error.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.project.Project;

public class BreadcrumbController extends BaseController {

    // breadcrumb chain from the outermost project down to the chapter
    @AccessControl2(roles = {Role.WRITER})
    public void get() {
        Chapter chapter = Chapter.findById(pathSegment(2));
        Book book = chapter.getBook();
        // canEdit also knows a branch's owner, whom canAccess does not
        if (!book.canAccess(currentUser()) && !book.canEdit(currentUser())) {
            throw ErrorType.ERROR_401.newException();
        }
        JsonObject data = book.toJson(JsonMode.SIMPLE);

        data.putValue("next", chapter.toJson(JsonMode.SIMPLE));

        Project project = book.getProject();
        // Each pass wraps the chain, so the last parent reached ends up outermost; a book in
        // project B whose parent is A yields A, B, book, chapter.
        while(project != null) {
            JsonObject projectJson = project.toJson(JsonMode.SIMPLE);
            // The project's name is written under the "title" key.
            projectJson.putString("title", project.getName());
            projectJson.putValue("next", data);
            data = projectJson;

            project = project.getParent();
        }
        writeJson(data);
    }

}
