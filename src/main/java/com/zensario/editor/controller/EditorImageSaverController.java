/*
 * Replaces a chapter element's content with a locally stored copy of the image its content points
 * to. The element must belong to the chapter in the request context, and its stored version must
 * match the client's. While holding the chapter's lock, the method reads the element again,
 * records undo state, downloads the content into an upload and checks that it decodes as an image.
 * It then saves the new content, refreshes the chapter and pushes undo/redo history before
 * rendering the edit HTML.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.ImageDownloader;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

import javax.imageio.ImageIO;

/**
 * 編集画面で画像を内部に保存するコントローラー。
 */
@ParamName(name = "/save_image_internally")
public class EditorImageSaverController extends BaseController {
    /**
     * 画像を内部に保存する。
     * @param element 内容要素
     * @param version 要素のバージョン
     * @return 画像のHTML文字列を含むJSONオブジェクト
     * @throws IOException 保存時のエラー
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public JsonObject save(ChapterElement element, int version) throws IOException {
        Chapter chapter = RequestContext.requireModel(Chapter.class);
        // An element from another chapter is rejected before any lock is taken or any data is
        // read.
        if (chapter.isForeignElement(element)) {
            throw new IllegalArgumentException();
        }
        Lock lock = EditorLockRegistry.lockForChapter(chapter);
        lock.lock();
        try {
            // Read again under the lock, so the version check sees what other editor requests saved.
            element = ChapterElementHelper.findElement(element.getId());
            // A stale client is rejected: for example, a client that sent version 3 fails when the
            // stored version is already 4.
            if (version != element.getVersion()) {
                throw ErrorType.VERSION_OVERRIDDEN.newException();
            }

            MultiUpdateCommand command = new MultiUpdateCommand();
            // The undo snapshot is taken before any field changes, so history holds the state from
            // before the save.
            command.addUndoElement(element);

            element = ChapterElementHelper.findElement(element.getId());
            // The element's current content is used as the download source.
            Model upload = new ImageDownloader().uploadFromUrl(element.getContent());
            // On success the element's content becomes the upload id.
            String html = upload.getId();
            File file = Upload.resolveTargetFile(upload.getId());
            BufferedImage image = null;
            try {
                // このファイルが本当に画像かどうかをBuffered Imageを読み込んで確認する。
                image = ImageIO.read(file);
                // ImageIO.read returns null when no reader recognizes the file, so throwing here
                // sends that case to the fallback below.
                if (image == null) {
                    // 画像のチェックに失敗したので、画像のアップロードとみなさない。
                    throw new NullPointerException();
                }
                // 画像の情報を更新する。
                element.setConfig("mode", "file", "width", image.getWidth(), "height", image.getHeight());
            } catch (Exception e) {
                // Any failure in the check or in setConfig still saves the element, but with the
                // error text as content and without the new mode or size.
                html = ErrorType.UNSUPPORTED_IMAGE.toString();
            } finally {
                if (image != null) {
                    image.flush();
                }
            }
            element.setContent(html);
            element.save();
            chapter.updateContent();
            // The redo snapshot is taken after the save, so the history entry pairs the states
            // from before and after.
            command.addRedoElement(element);
            HistoryRegistry.getInstance().push(command, request);
        } finally {
            // Releasing the lock in finally keeps a failed check or save from leaving the chapter
            // locked.
            lock.unlock();
        }
        // Rendering happens after the lock is released and uses the element updated above.
        return new JsonObject("html", RendererFactory.create(element).toEditHtml());
    }
}
