/*
 * Stores and serves the content of a drawing element. save uploads an image, records its width and
 * height in the element config, and stores the upload id on the first line of content with the
 * posted drawing data after it. get returns that drawing data as JSON, or, when the content has no
 * second line, builds a one-image drawing around it.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.UploadType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.upload.ImageUpload;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

public class EditorVisualController extends BaseController {

    @AccessControl2(roles = {Role.WRITER}, handler = EditorChapterElementAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public void save(ChapterElement element, JsonObject post) {
        ImageUpload upload = new ImageUpload();
        Model file = upload.createUpload(UploadType.BOOK, post);
        element.setConfig("mode", "file", "width", upload.getWidth(), "height", upload.getHeight());
        // The content format read back by get is the upload id, a newline, then the drawing data
        // from field d.
        element.setContent(file.getId() + "\n" + post.getString("d"));
        element.save();
        element.getChapter().updateContent();
        print(RendererFactory.create(element).toEditHtml());
    }

    @AccessControl2(roles = {Role.WRITER}, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void get() {
        // The element id comes from the third path segment of the request.
        ChapterElement element = ChapterElementHelper.findElement(pathSegment(2));
        String content = element.getContent();
        if (content == null) {
            writeJson(new JsonObject());
        } else {
            // Without a newline the content is only an image reference, so a drawing is built with
            // a canvas 100 larger each way and the image at 20,20. Example: the 800x400 defaults
            // give a 900x500 canvas with point [20,20,820,420].
            int mark = content.indexOf("\n");
            if (mark == -1) {
                // These defaults apply when the element config has no width or height.
                int width = element.getConfigIntOrDefault("width", 800);
                int height = element.getConfigIntOrDefault("height", 400);
                JsonObject main = new JsonObject();
                main.putInt("width", width + 100);
                main.putInt("height", height + 100);
                main.putInt("count", 1);
                main.putArray("objects", (objects) -> {
                    objects.addObject((obj) -> {
                        obj.putString("type", "image");
                        obj.putString("image", content);
                        obj.putArray("point", (rect) -> {
                            rect.addInt(20);
                            rect.addInt(20);
                            rect.addInt(width + 20);
                            rect.addInt(height + 20);
                        });
                    });
                });
                writeJson(main);
            } else {
                // the drawing data is stored after the first line
                response.setContentType("application/json; charset=UTF-8");
                // Everything after the first newline is written as the JSON body, leaving out the
                // upload id line.
                print(content.substring(mark + 1));
            }
        }
    }
}
