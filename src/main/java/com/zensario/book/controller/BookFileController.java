/*
 * Streams uploaded files to clients, anonymous callers included. download maps a name from the
 * request path to an upload id through OriginalFileResolver. downloadFile gets the book and upload
 * as parameters and requires that the book is accessible for web export and that the upload is
 * linked to that book. Both send the upload under its stored name, content type and size.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.OriginalFileResolver;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;

public class BookFileController extends BaseController {

    @AccessControl2(allowAnonymous = true)
    public void download() {
        String uploadId = new OriginalFileResolver().resolveFileName(pathSegment(2));
        if(uploadId == null) {
            throw ErrorType.ERROR_404.newException();
        }
        Upload upload = ModelQueries.findById(Upload.class, uploadId);
        // A missing upload and one that isn't of type FILE both give a 404, so the response
        // doesn't reveal that a non-file upload exists.
        if(upload == null || upload.getType() != UploadType.FILE) {
            throw ErrorType.ERROR_404.newException();
        }
        sendFileAs(upload.getName(), upload.getFile(), upload.getContentType(), upload.getSize());
    }

    @AccessControl2(allowAnonymous = true)
    public void downloadFile(User user, Book book, Upload upload) {
        if(upload.getType() != UploadType.FILE) {
            throw ErrorType.ERROR_404.newException();
        }
        // The accessibility check is done as for the WEB export type.
        if(!new BookHolder(book, ExportType.WEB).isAccessible()) {
            throw ErrorType.ERROR_401.newException();
        }
        // Even when the book is readable, the upload must have a BOOK_FILE access link to this
        // book, so this endpoint can't be used to fetch files belonging to other books.
        if(!AccessControlHelper.hasAccessBetween(upload, book, AccessControlType.BOOK_FILE)) {
            throw ErrorType.ERROR_401.newException();
        }
        sendFileAs(upload.getName(), upload.getFile(), upload.getContentType(), upload.getSize());
    }
}
