/*
 * Lists and renders a book's images for its writers. load walks every chapter's elements and
 * builds JSON for each image element that is not in "other" mode, keeping only chapters that
 * contain at least one image. byChapter and getInlineImage render the images of a single chapter
 * through BookElementSelector: one prints text from ImageElementRenderer, the other writes JSON
 * from ImgTagElementRenderer.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.html.BookElementSelector;
import com.zensario.book.html.ImageElementRenderer;
import com.zensario.book.html.ImgTagElementRenderer;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class FigureController extends BaseController {
    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
    public ViewResult load(Book book) {
        JsonObject json = new JsonObject();
        json.putValue("book", book.toJson(JsonMode.SIMPLE));
        json.putArray("chapters", chaptersJson -> {
            for (Chapter chapter : book.getChapters()) {
                JsonArray images = new JsonArray();
                for (ChapterElement ce : chapter.getElements()) {
                    ChapterElement image = ce;
                    if (image.isImage()) {
                        // Images whose mode config is "other" are left out entirely.
                        if ("other".equals(image.getConfigString("mode", null))) {
                            continue;
                        }
                        images.addObject(imageJson -> {
                            imageJson.putString("id", image.getId());
                            String text = image.getAnyText();
                            // The caption key is omitted when the element has no text.
                            if (text != null) {
                                imageJson.putString("caption", text);
                            }
                            String content = image.getContent();
                            if (StringUtils.isNotBlank(content)) {
                                // Content starting with "http" is used as the source unchanged.
                                // Any other content uses only its first line, e.g.
                                // "img/a.png\nextra" gives "img/a.png", plus width and height from
                                // the config, which stay null when unset.
                                if (content.startsWith("http")) {
                                    imageJson.putString("src", content);
                                } else {
                                    imageJson.putString("src", content.split("\n")[0]);
                                    imageJson.putString("w", image.getConfigString("width", null));
                                    imageJson.putString("h", image.getConfigString("height", null));
                                }
                            }
                        });
                    }
                }
                // Chapters without any listed image are left out of the result.
                if (!images.isEmpty()) {
                    chaptersJson.addObject(chapterJson -> {
                        chapterJson.putString("id", chapter.getId());
                        chapterJson.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                        chapterJson.putValue("images", images);
                    });
                }
            }
        });
        return new ViewResult("Figures", json);
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
    public void byChapter(String chapterId) {
        Chapter chapter = Chapter.findById(chapterId);
        // An unknown chapter id gives a 404. Access here is checked by EditorAccessHandler,
        // whereas load uses BookAccessHandler.
        if (chapter == null) throw ErrorType.ERROR_404.newException();
        // The renderer decides what is output, and the result is printed as plain text.
        BookElementSelector exporter = new BookElementSelector(chapter, new ImageElementRenderer());
        print(exporter.getText());
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
    public void getInlineImage(String chapterId) {
        Chapter chapter = Chapter.findById(chapterId);
        if (chapter == null) throw ErrorType.ERROR_404.newException();
        // Same selection as byChapter, but with the img-tag renderer and a JSON response.
        BookElementSelector exporter = new BookElementSelector(chapter, new ImgTagElementRenderer());
        writeJson(exporter.toJson());
    }
}
