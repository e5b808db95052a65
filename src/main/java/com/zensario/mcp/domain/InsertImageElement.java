/*
 * Inserts one image element into a chapter from a base64 image in the request. It resolves the
 * chapter and an insertion point, checks that the user can access the chapter's book, and works
 * out the ids of the neighbours the new element sits between. Inside a chapter edit it stores the
 * image as an upload and builds an IMAGE element whose content is the upload id. It records the
 * width and height when the image can be decoded, and returns the element in MCP form.
 */
package com.zensario.mcp.domain;

import static com.zensario.ErrorType.CHAPTER_NOT_EXIST;
import static com.zensario.ErrorType.ELEMENT_NOT_EXIST;
import static com.zensario.ErrorType.ILLEGAL_ACCESS;
import static com.zensario.ErrorType.REQUIRED_PARAMETER_MISSING;
import static com.zensario.book.domain.ChapterElementHelper.findElementCached;
import static com.zensario.json.JsonConverter.buildObject;
import static com.zensario.mcp.domain.ChapterEditTransaction.runEdit;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.web.upload.ImageUpload;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class InsertImageElement {

    public final JsonObject insertImage(JsonObject request) {
        var chapterId = request.getString("chapterId");
        var beforeElementId = request.getString("beforeElementId");
        var afterElementId = request.getString("afterElementId");
        var base64Image = request.getString("base64Image");
        if (isBlank(base64Image)) {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("base64Image");
        }
        Chapter chapter = null;
        ChapterElement targetElement = null;
        boolean insertBefore = false;
        // Only the first non-blank of chapterId, beforeElementId and afterElementId is used. For
        // example, a request with both chapterId and afterElementId appends to the chapter and
        // ignores afterElementId.
        if (isNotBlank(chapterId)) {
            chapter = Chapter.findById(chapterId);
            if (chapter == null) {
                throw CHAPTER_NOT_EXIST.newException();
            }
        } else if (isNotBlank(beforeElementId)) {
            targetElement = findElementCached(beforeElementId);
            insertBefore = true;
        } else if (isNotBlank(afterElementId)) {
            targetElement = findElementCached(afterElementId);
        } else {
            throw REQUIRED_PARAMETER_MISSING.newExceptionWithMessage("chapterId or beforeElementId or afterElementId");
        }
        // Reached when an element id was given but findElementCached returned null.
        if (targetElement == null && chapter == null) {
            throw ELEMENT_NOT_EXIST.newException();
        }
        if (chapter == null) {
            chapter = targetElement.getChapter();
        }
        var targetChapter = chapter;
        if (!targetChapter.getBook().canAccess(RequestContext.getUser())) {
            throw ILLEGAL_ACCESS.newException();
        }
        var chapterElements = targetChapter.getElements();
        // When only a chapter is given, the target is its last element, so the image goes after
        // it. An empty chapter leaves no target and both neighbour ids null.
        if (targetElement == null && !chapterElements.isEmpty()) {
            targetElement = chapterElements.get(chapterElements.size() - 1);
        }
        // Stays -1 if the target is not in the chapter's element list. In that case the neighbour
        // on the far side is treated as absent.
        int targetIndex = -1;
        if (targetElement != null) {
            for (int i = 0; i < chapterElements.size(); i++) {
                if (chapterElements.get(i).getId().equals(targetElement.getId())) {
                    targetIndex = i;
                    break;
                }
            }
        }
        String previousElementId;
        String nextElementId;
        // For elements [A, B, C]: before B gives previous A and next B; after B gives previous B
        // and next C; after C gives next null; before A gives previous null.
        if (insertBefore) {
            nextElementId = targetElement.getId();
            previousElementId = targetIndex > 0 ? chapterElements.get(targetIndex - 1).getId() : null;
        } else if (targetElement != null) {
            previousElementId = targetElement.getId();
            nextElementId = targetIndex >= 0 && targetIndex + 1 < chapterElements.size()
                    ? chapterElements.get(targetIndex + 1).getId() : null;
        } else {
            previousElementId = null;
            nextElementId = null;
        }
        var array = new JsonArray();
        runEdit(targetChapter, () -> {
            var upload = new ImageUpload().createUpload(UploadType.BOOK, base64Image);
            // The content type is set and the upload saved again only when the data URI declares a
            // media type.
            var imageContentType = getMimeType(base64Image);
            if (isNotBlank(imageContentType)) {
                upload.setContentType(imageContentType);
                upload.save();
            }
            var element = new ChapterElement();
            element.setStyleType(StyleType.IMAGE);
            element.setChapter(targetChapter);
            element.setContent(upload.getId());
            var elementConfig = element.getConfigObject();
            elementConfig.putString("mode", "file");
            elementConfig.putString("caption", defaultString(request.getString("caption")));
            JsonObject configObject = elementConfig;
            Upload imageUpload = upload;
            BufferedImage sourceImage = null;
            try {
                // ImageIO.read returns null for a format it cannot decode, which leaves the size
                // out of the config without raising an error.
                sourceImage = ImageIO.read(imageUpload.getFile());
                if (sourceImage != null) {
                    configObject.putInt("width", sourceImage.getWidth());
                    configObject.putInt("height", sourceImage.getHeight());
                }
            } catch (IOException e) {
                // On a read failure, any width and height already in the config are removed.
                configObject.remove("width");
                configObject.remove("height");
            } finally {
                if (sourceImage != null) {
                    sourceImage.flush();
                }
            }
            element.setConfigObject(elementConfig);
            element.recordChange(previousElementId, nextElementId, true);
            array.addValue(element.toJson(JsonMode.MCP));
        });
        return buildObject(object -> {
            object.putBoolean("success", true);
            object.putValue("elements", array);
        });
    }

    // Reads the media type from a "data:" URI prefix, or null when there is none.
    private static String getMimeType(String dataUri) {
        if (isBlank(dataUri) || !dataUri.startsWith("data:")) {
            return null;
        }
        // 5 is the length of "data:", so the media type starts right after it.
        int start = 5;
        int end = dataUri.indexOf(";");
        if (end == -1) {
            end = dataUri.indexOf(",");
        }
        // For "data:image/png;base64,..." end is 14 and the result is "image/png". Without a
        // semicolon, the comma ends the type. "data:;base64" yields null because end is not past
        // start.
        return end != -1 && end > start ? dataUri.substring(start, end).trim() : null;
    }
}
