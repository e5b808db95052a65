/*
 * Handles importing Word documents into books. load prepares the import view, with quota checks
 * for a new book or an edit-permission check for an existing one. upload copies the request body
 * to a temporary file and runs DocxImporter on an existing or new book, with the book placed in
 * RequestContext beforehand. getTempImage sends a stored upload to its creator once and then
 * removes it. save repeats the quota checks before WordBookCreator builds a book from JSON.
 */
package com.zensario.book.controller;

import com.zensario.AppType;
import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ModelParam;
import com.zensario.base.controller.ParamName;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.imports.word.DocxImporter;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.quota.LicenseQuota;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;
import com.zensario.word.WordBookCreator;
import com.zensario.word.WordFileImporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;

@ParamName(name = "/import_from_file")
public class ImportWordController extends BaseController {

    @MethodDescription(description = "book")
    public ViewResult load(User user, @ModelParam(required = true) Book book) {
        JsonObject json = new JsonObject();

        // A null book means a new import, so only the quotas are checked and the view gets an
        // empty JSON object. An existing book is added only if the user can edit it; otherwise a
        // 401 error is thrown.
        if (book == null) {
            BookQuota bookQuota = new BookQuota(DocumentType.BOOK);
            if (!bookQuota.canCreate()) {                
                JsonObject page = new JsonObject();
                page.putEnum("error", ErrorType.DEMO_LICENSE_ERROR);
                // Both limits go into the error page so the view can show them.
                page.putInt("book", bookQuota.getBookLimit());
                page.putInt("visual", bookQuota.getVisualLimit());
                return new ViewResult("Error", page);
            }

            // The app-wide license capacity can still refuse a new book even when BookQuota allows
            // one.
            LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
            if (!quota.hasCapacity()) {
                return new LicenseErrorPage(ErrorType.EXCEED_BOOK_LIMIT).getPageRunner();
            }
        }
        else if (book.canEdit(user)) {
            json.putValue("book", book.toJson(JsonMode.SIMPLE));
        }
        else {
            throw ErrorType.ERROR_401.newException();
        }

        return new ViewResult("WordImport", json);
    }

    @MethodDescription(description = "book")
    @Transactional
    public JsonObject upload(User user, String bookId, HttpServletRequest request) {
        try {
            // A random hex name gives each upload its own file in the temporary directory.
            File file = Preference.IO_TEMP_DIR.getFile(AppUtils.generateRandomHex());
            Files.copy(request.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            Book book;
            
            try {
                book = BookUtils.findBookById(bookId);
                // An unknown id gets a new, unsaved Book carrying that id, so the import can
                // target a book that doesn't exist yet.
                if (book == null) {
                    book = new Book();
                    book.setId(bookId);
                }
                else if (!book.canEdit(user)) {
                    throw ErrorType.ERROR_401.newException();
                }
                RequestContext.putModel(Book.class, book);
                
                var importer = new DocxImporter();
                // The uploaded file's name, with ".docx" removed, is passed to the importer.
                importer.importBook(book, file, Upload.getFileName(request).replaceAll(".docx", ""));
                
                // Only for the "TEMP_BOOK_IMPORT" id is the WordFileImporter result returned;
                // other ids fall through to the final null.
                if ("TEMP_BOOK_IMPORT".equals(book.getId())) {
                    return new WordFileImporter(file, importer).run();
                }
            }
            finally {
                // For the temp-import id the file is only marked for deletion when the JVM exits;
                // every other file is deleted at once.
                if ("TEMP_BOOK_IMPORT".equals(bookId)) {
                    file.deleteOnExit();
                }
                else {
                    FileOps.deleteFile(file);
                }
                // Closing in finally releases the numbering context even when the import throws.
                NumberingContext.closeContext();
            }
        }
        catch (Throwable e) {
            // Checked exceptions from the copy or import pass through unchanged, since rethrow
            // never returns normally.
            throw rethrow(e);
        }

        return null;
    }

    @Transactional
    public void getTempImage(User user, Upload upload) {
        // Only the user who created the upload may fetch it.
        if (!upload.isCreator(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        File file = upload.getFile();
        try {
            sendAttachment(file);
        }
        finally {
            // The record and its file are removed even if sending fails, so each upload can be
            // fetched only once.
            upload.delete();
            FileOps.deleteFile(file);
        }
    }

    @AccessControl2(roles = Role.WRITER)
    @MethodDescription(description = "book")
    public JsonObject save(JsonObject json) {
        BookQuota bookQuota = new BookQuota(DocumentType.BOOK);
        // Unlike load, save reports a quota failure as a thrown error with a translated message
        // carrying both limits.
        if (!bookQuota.canCreate()) {
            throw ErrorType.DEMO_LICENSE_ERROR.newExceptionWithMessage(I18n.translateWithArgs("label.book_creation_limit", bookQuota.getBookLimit(), bookQuota.getVisualLimit()));
        }

        LicenseQuota quota = LicenseQuota.forApp(AppType.BOOK);
        if (!quota.hasCapacity()) {
            throw ErrorType.EXCEED_BOOK_LIMIT.newException();
        }

        WordBookCreator creator = new WordBookCreator();
        // The created book is returned in its simple JSON form.
        return creator.create(json).toJson(JsonMode.SIMPLE);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
