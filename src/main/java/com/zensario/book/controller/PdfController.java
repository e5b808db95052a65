/*
 * Starts PDF export jobs and serves PDF downloads for books and single chapters. build checks that
 * the caller may own or edit the book, records the chosen PDF theme and layout on the book, and
 * queues an ExportPdfWork with the WorkManager. downloadChapter reuses a stored ExportFile when it
 * is still current. Otherwise it renders the chapter's PDF on the spot, stores it as a new
 * ExportFile and sends it.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentResolver;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.PdfExporter;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.WrappedException;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.ErrorReport;
import com.zensario.work.WorkManager;

import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfController extends FileOutputController {

    private static final Logger log = Logger.getLogger(PdfController.class.getName());

    @Transactional
    public JsonObject build(User currentUser, String id, JsonObject jsonRequest) {

        Book book;
        // The id may name either a chapter or a book. It is tried as a chapter first, and chapter
        // stays null for a whole-book export.
        Chapter chapter = Chapter.findById(id);
        if (chapter != null) {
            book = chapter.getBook();
        } else {
            book = BookUtils.findBookById(id);
        }
        // Either ownership or edit rights is enough; anyone else gets a 401 error.
        if (!book.isOwner(currentUser) && !book.canEdit(currentUser)) {
            throw ErrorType.ERROR_401.newException();
        }

        String pdfThemeId = jsonRequest.getRequiredString("pdfTheme");
        String pdfLayoutId = jsonRequest.getRequiredString("pdfLayout");
        // Theme and layout are written back, and the book saved, only when either one differs from
        // what is stored. Repeating a build with the same choice therefore skips the save.
        if (!pdfThemeId.equals(book.getStringAttribute("R_PDF_THEME_ID")) || !pdfLayoutId.equals(book.getStringAttribute("R_PDF_PAGE_LAYOUT_ID"))) {
            book.setAttribute("R_PDF_THEME_ID", pdfThemeId);
            book.setAttribute("R_PDF_PAGE_LAYOUT_ID", pdfLayoutId);
            book.save();
        }

        String tagId = jsonRequest.getString("tagId");
        // When present, tagId replaces the id handed to the work item, while book and chapter stay
        // as resolved above.
        if (tagId != null) {
            id = tagId;
        }
        ExportPdfWork work = new ExportPdfWork(id, currentUser, book, chapter);

        return WorkManager.instance.submit(work);
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public void download() {
        exportFile(ExportType.PDF);
    }

    @Transactional
    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public void downloadChapter() {
        // With file export disabled by preference, this endpoint answers 404.
        if (Preference.DISABLE_FILE_EXPORT.isTrue()) {
            throw ErrorType.ERROR_404.newException();
        }
        // Path segments 2 and 3 carry the book id and the chapter id.
        String bookId = pathSegment(2);
        String chapterId = pathSegment(3);
        Publishing publishing = DocumentResolver.resolvePublishing(bookId);
        Book book = DocumentResolver.resolveBook(bookId, publishing);

        ExportFile file = null;
        boolean isPublishing = publishing != null && publishing.isTimeTag();
        // A time-tagged publishing uses the file stored for that publishing. Otherwise a stored
        // file is dropped when the chapter's content was edited after the file was created. For
        // example, content edited at 2000 ms against a file created at 1000 ms forces a fresh
        // render.
        if (isPublishing) {
            file = ExportFile.findByReferenceTypeAndPublishing(chapterId, publishing, ExportType.PDF);
        } else {
            file = ExportFile.findByReferenceAndType(chapterId, ExportType.PDF);
            if (file != null) {
                Chapter chapter = Chapter.findById(chapterId);
                if (chapter != null) {
                    if (chapter.getContentEditedTimeInMillis() > file.getCreateTimeInMillis()) {
                        file = null;
                    }
                }
            }
        }
        // Even a stored file is served only if the chapter still exists in this book/publishing
        // view; otherwise the answer is 404.
        if (file != null && new BookHolder(book, publishing).findChapter(chapterId) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        if (file == null) {
            PdfExporter exporter = new PdfExporter();
            try {
                BookHolder holder = new BookHolder(book, publishing);
                Chapter chapter = holder.findChapter(chapterId);
                if (chapter == null) {
                    throw ErrorType.ERROR_404.newException();
                }
                if (isPublishing) {
                    file = ExportFile.createPdfForPublishing(chapterId, publishing);
                    file.setAttribute("R_PUBLISHING_ID", publishing.getId());
                } else {
                    file = ExportFile.createPdf(chapterId);
                }
                // The PDF is written to the file's path first. The ExportFile record is inserted
                // and the exporter marked finished only if rendering succeeds.
                exporter.export(Files.newOutputStream(file.getFile().toPath()), book, chapter, null, newExportRequest(book.getId()));
                file.insert();
                exporter.markFinished();
            } catch (WrappedException we) {
                log.log(Level.SEVERE, we.getMessage(), we);
                file = null;
                exporter.addNumbering(new ErrorReport(ErrorType.DRM_FAILED, null, null, "DRM_FAILED: " + we.getMessage()));
            } catch (Exception ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
                file = null;
                exporter.addNumbering(new ErrorReport(ex));
            }
        }

        if (file != null) {
            sendFile(file.getFileName(), file.getFile(), file.getSize());
        }
    }
}
