/*
 * Base for controllers that stream a stored export file for a document id taken from the path, and
 * that build export requests carrying the optional document_link parameter.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.VisitRecorder;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ContextInitializer;
import com.zensario.book.domain.DocumentResolver;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;

public abstract class FileOutputController extends BaseController {

    protected final ContextInitializer newExportRequest(String id) {
        return new ContextInitializer(id, stringParameter("document_link"));
    }

    protected final void exportFile(ExportType exportType) {
        // When file export is disabled by preference, every request gets a 404, as if no file
        // existed.
        if (Preference.DISABLE_FILE_EXPORT.isTrue()) {
            throw ErrorType.ERROR_404.newException();
        }

        // The id is the third path segment. If it resolves to a publishing that is always present,
        // that publishing's book id is used instead.
        String id = pathSegment(2);
        Publishing publishing = DocumentResolver.resolvePublishing(id);
        if (publishing != null && publishing.isAlwaysPresent()) {
            id = publishing.getBookId();
        }

        ExportFile exportFile = ExportFile.findByReferenceAndType(id, exportType);
        if (exportFile != null) {
            sendFile(exportFile.getFileName(), exportFile.getFile(), exportFile.getSize());

            // The file is sent first. Visits are recorded only for PDF, EPUB, HTML and Word
            // downloads of an existing book, tagged like "#pdf".
            if (exportType == ExportType.PDF || exportType == ExportType.EPUB || exportType == ExportType.HTML || exportType == ExportType.WORD) {
                Book book = BookUtils.findBookById(id);
                if (book != null) {
                    new VisitRecorder().recordModel(book, "#" + exportType.toString().toLowerCase(), request, response);
                }
            }
            return;
        }
        // A 404 is thrown when no file is stored for this id and type.
        throw ErrorType.ERROR_404.newException();
    }
}
