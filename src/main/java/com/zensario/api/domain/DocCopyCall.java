/*
 * Copies a document the API can reach into a new document, optionally placing it in a project and
 * giving it the source's access settings, and returns the new id and title. Parameter checks
 * collect their errors and return together. BookExport makes the copy, and the follow-up access
 * and project changes run in one SQL transaction. The new id is added to the API's "doc" list,
 * which DocListCall reads, so the copy appears in that listing.
 */
package com.zensario.api.domain;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookExport;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonObject;
import com.zensario.model.BookAccessSnapshot;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.quota.LicenseQuota;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class DocCopyCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        // The license quota is checked before any parameter, so a full quota fails the call
        // whatever the input.
        LicenseQuota bookQuota = LicenseQuota.forApp(AppType.BOOK);
        if (!bookQuota.hasCapacity()) {
            addError(ErrorType.BOOK_LICENSE_EXCEEDED);
            return;
        }

        checkRequired("docId", true);
        checkParameter("title", false, 2000);

        Project project = null;
        String projectId = getParameter("projectId");
        if (StringUtils.isNotBlank(projectId)) {
            project = ModelQueries.findById(Project.class, projectId);
            if (project == null) {
                addError(ErrorType.PROJECT_NOT_EXIST);
                return;
            }
        }

        // One check covers the docId, title length and project errors gathered above.
        if (hasErrors()) {
            return;
        }

        Book docBook = BookUtils.findBookById(getParameter("docId"));
        if (docBook == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }

        if (!api.isBookAvailable(docBook)) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        String title = getParameter("title");
        if (StringUtils.isBlank(title)) {
            // A blank title falls back to a copy name derived from the source's plain title,
            // limited to the same 2000 characters as the title parameter.
            title = AppUtils.makeCopyName(docBook.getPlainTitle(), 2000);
        }

        BookExport bookExport = new BookExport();
        bookExport.addBook(docBook, title);
        Book newDoc = bookExport.exportBooks().get(0);
        // project is reassigned above, so the lambda needs this effectively final copy.
        Project finalProject = project;
        SqlTransaction.execute(() -> {
            if (getBooleanParameter("copyAccessControl")) {
                new BookAccessSnapshot(docBook).restoreAccess(newDoc);
            }

            if (finalProject != null) {
                newDoc.setAttribute("R_PROJECT_ID", finalProject.getId());
                newDoc.save();
            }
        });
        // For an article, the first chapter also takes the new title; this save runs after the
        // transaction has finished.
        if (newDoc.isArticle()) {
            Chapter chapter = newDoc.getChapters().get(0);
            chapter.setTitle(title);
            chapter.save();
        }

        api.addUniqueJsonValue("doc", newDoc.getId());
        api.save();

        JsonObject json = new JsonObject();
        json.putString("id", newDoc.getId());
        json.putString("title", newDoc.formatTitle(
                TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
        putValue("document", json);
    }

}
