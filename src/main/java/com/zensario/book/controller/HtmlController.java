/*
 * Lets book owners and collaborators start an HTML export, and lets viewers download the result.
 * The build step first saves any changed theme or layout choice on the book, then submits an
 * ExportHtmlWork job to the WorkManager and returns its JSON reply. The download step delegates to
 * exportFile in FileOutputController for the HTML type.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

public class HtmlController extends FileOutputController {

    @AccessControl2(handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public JsonObject build(User user, Book book, JsonObject json) {
        var updated = false;
        final String htmlTheme = json.getString("htmlTheme");
        final String htmlLayout = json.getString("htmlLayout");

        // An attribute is written only when a value is supplied and differs from the stored one.
        // Omitted keys leave the book unchanged.
        if (htmlTheme != null && !htmlTheme.equals(book.getAttribute("R_HTML_THEME_ID"))) {
            book.setAttribute("R_HTML_THEME_ID", htmlTheme);
            updated = true;
        }

        if (htmlLayout != null && !htmlLayout.equals(book.getAttribute("R_HTML_VIEWER_LAYOUT_ID"))) {
            book.setAttribute("R_HTML_VIEWER_LAYOUT_ID", htmlLayout);
            updated = true;
        }

        // The book is saved once, and only when at least one attribute changed.
        if (updated) {
            book.save();
        }

        String id = book.getId();
        // A supplied tagId replaces the book id as the identifier passed to the export job.
        String tagId = json.getString("tagId");
        if (tagId != null) {
            id = tagId;
        }

        return WorkManager.instance.submit(new ExportHtmlWork(id, user, book));
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public void download() {
        exportFile(ExportType.HTML);
    }
}
