/*
 * Serves chapter images to anonymous callers, either by position in the chapter content or as the
 * chapter's inline resource. Both entry points go through serveImage, which resolves an upload id
 * and finds the upload. When the image access check is disabled, it caches the resolved upload in
 * UploadRegistry. serveUpload then writes a placeholder image or the stored file with long-lived
 * cache headers.
 */
package com.zensario.book.controller;

import com.zensario.app.controller.ImageController;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.ChapterContentReader;
import com.zensario.book.domain.ChapterImageResolver;
import com.zensario.book.domain.UploadRegistry;
import com.zensario.model.ModelQueries;

import java.io.IOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class BookImageController extends ImageController {
    private static final Logger logger = Logger.getLogger(BookImageController.class.getName());
    /**
     * Sentinel uploads, compared by identity in serveUpload, mark a missing or unsupported image.
     */
    private static final Upload missingImage = new Upload();
    private static final Upload unsupportedImage = new Upload();


    @Override
    @AccessControl2(allowAnonymous = true)
    public void get(String chapterId) {
        // The index defaults to -1 when the raw query string isn't a number; "?3" gives index 3.
        int index = -1;
        String query = request.getQueryString();
        if(NumberUtils.isCreatable(query)) {
            index = Integer.parseInt(query);
        }
        serveImage(chapterId, index);
    }

    @AccessControl2(allowAnonymous = true)
    public void inline(String chapterId) {
        // Integer.MIN_VALUE is the marker serveImage reads as "inline", so it must never be used
        // as a real index.
        serveImage(chapterId, Integer.MIN_VALUE);
    }

    private void serveImage(String chapterId, int index) {
        Upload upload = null;
        String id = null;
        boolean inline = index == Integer.MIN_VALUE;
        if(Preference.DISABLE_IMAGE_ACCESS_CHECK.isTrue()) {
            // Cache key example: chapter "c1" at index 3 gives "c1_3", and inline uses "c1".
            // Missing results are cached too, as the sentinel.
            String uploadId = inline ? chapterId : chapterId + "_" + index;
            if(!UploadRegistry.hasUpload(uploadId)) {
                if(inline) {
                    id = new ChapterImageResolver().getResourceName(chapterId);
                } else {
                    id = new ChapterContentReader().getContentLine(chapterId, index);
                }
                UploadRegistry.putUpload(uploadId, findImage(id));
            }
            upload = UploadRegistry.getUpload(uploadId);
        } else {
            if(inline) {
                id = new ChapterImageResolver().getResourceName(chapterId);
            } else {
                id = new ChapterContentReader().getContentLine(chapterId, index);
            }
            upload = findImage(id);
        }
        serveUpload(upload);
    }

    /**
     * A null id or a failed lookup gives missingImage, and the literal "UNSUPPORTED_IMAGE" gives
     * unsupportedImage.
     */
    private static Upload findImage(String id) {
        if(id == null) {
            return missingImage;
        } else if("UNSUPPORTED_IMAGE".equals(id)) {
            return unsupportedImage;
        }
        Upload upload = ModelQueries.findById(Upload.class, id);
        if(upload != null) {
            return upload;
        } else {
            return missingImage;
        }
    }

    private void serveUpload(Upload upload) {
        try {
            if(upload == missingImage) {
                writeUnavailableImage();
            } else if(upload == unsupportedImage) {
                writeUnsupportedImage();
            } else {
                serveCached(upload);
            }
        } catch(RuntimeException rx) {
            Throwable cause = ExceptionUtils.getRootCause(rx);
            // I/O failures with a known upload, and any socket failure, are logged at FINE only;
            // all other runtime errors propagate.
            if((upload != null && cause instanceof IOException) || cause instanceof SocketException) {
                logger.fine(cause + " " + upload.getId());
            } else {
                throw rx;
            }
        }
    }

    private void serveCached(Upload upload) {
        DateFormat dateFormat = WebUtils.getHttpDateFormat();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(upload.getCreateTimeInMillis());
        String uploadDate = dateFormat.format(calendar.getTime());
        String since = request.getHeader("if-modified-since");
        // Exact string match between the creation time, formatted as an HTTP date, and
        // If-Modified-Since gives a 304 with no body.
        if (uploadDate.equals(since)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            if(logger.isLoggable(Level.FINE)) {
                logger.fine(request.getServletPath() + " 304");
            }
        } else {
            response.setHeader("Last-Modified", uploadDate);
            Calendar expires = Calendar.getInstance();
            // Expires is set one year ahead, matching the max-age of 31536000 seconds.
            expires.add(Calendar.YEAR, 1);
            response.setHeader("Cache-Control", "public, max-age=31536000");
            response.setHeader("Expires", dateFormat.format(expires.getTime()));
            writeUpload(false, upload);
        }
    }
}
