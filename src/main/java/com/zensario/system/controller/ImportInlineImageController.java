/*
 * Handles inline images for editors and writers. get collects the image ids linked from each
 * chapter's rendered image markup. importImage stores an upload as an inline image tied to a
 * directory, inside a transaction.
 */
package com.zensario.system.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.html.BookElementSelector;
import com.zensario.book.html.ImgTagElementRenderer;
import com.zensario.json.JsonArray;

import org.apache.commons.lang3.StringUtils;

public class ImportInlineImageController extends BaseController {
    @AccessControl2(
        roles = {Role.EDITOR, Role.WRITER},
        handler = BookAccessHandler.class,
        accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
    public JsonArray get(final Book book) {
        JsonArray array = new JsonArray();

        for (Chapter chapter : book.getChapters()) {
            String text;

            // A chapter is scanned only when its text, rendered with the img-tag renderer, is
            // non-null and starts with an img tag.
            if (((text = new BookElementSelector(chapter, new ImgTagElementRenderer()).getText()) != null) && text.startsWith("<img")) {
                for (int x = text.indexOf("/r/image/get/"); x != -1; x = text.indexOf("/r/image/get/", x + 1)) {
                    // The prefix is 13 characters long, so when it is found at x, characters x+13
                    // up to x+29 are the 16-character id after it. The search resumes at x+1, so a
                    // repeated link yields a repeated id.
                    array.addString(text.substring(x + 13, x + 29));
                }
            }
        }

        return array;
    }

    @Transactional
    @AccessControl2(roles = {Role.EDITOR, Role.WRITER})
    public void importImage(String directoryId, Upload upload) {
        // A blank id and the literal "root" both mean no directory and are stored as a null
        // R_DIRECTORY_ID.
        if (StringUtils.isBlank(directoryId) || "root".equals(directoryId)) {
            directoryId = null;
        }

        upload.setType(UploadType.INLINE_IMAGE);
        upload.setAttribute("R_DIRECTORY_ID", directoryId);
        upload.save();
    }
}
