/*
 * Stores, serves and removes a separate print image for a chapter element, kept as an Upload whose
 * id sits in the element's print_image config. upload and remove change that config, save the
 * element and refresh the chapter content. view reads the config back and streams the file.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.model.ModelQueries;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

/**
 * 印刷用のイメージをアップロードするコントローラー。
 */
public class EditorPrintImageController extends BaseController {
    /**
     * 印刷用のイメージをアップロードする。
     * @param element 要素のモデル
     * @param request HTTPリクエスト
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public void upload(ChapterElement element, HttpServletRequest request) {
        // The uploaded file is kept only if ImageIO can decode it. ImageIO.read returns null when
        // no reader accepts the format and throws on read errors.
        Upload upload = Upload.createUpload(UploadType.BOOK, request);
        BufferedImage image = null;
        try {
            // このファイルが本当に画像かどうかをBuffered Imageを読み込んで確認する。
            image = ImageIO.read(upload.getFile());
            if (image == null) {
                throw ErrorType.UNSUPPORTED_IMAGE.newException();
            }
        } catch (Throwable e) {
            upload.delete();
            throw ErrorType.UNSUPPORTED_IMAGE.newException();
        } finally {
            // The decoded image is needed only for the check, so it is flushed whether or not it
            // was valid.
            if (image != null) {
                image.flush();
            }
        }
        element.setConfig("print_image", upload.getId());
        element.save();

        Chapter chapter = RequestContext.requireModel(Chapter.class);
        chapter.updateContent();
    }

    /**
     * 印刷用の画像を表示するコントローラー。
     * @param user ログイン中のユーザー
     * @param elementId 要素のID
     * @param chapter チャプターのモデル
     */
    @AccessControl2(roles = Role.WRITER)
    public void view(User user, String elementId, Chapter chapter) {
        // 本のオーナーか共同編集者であることを確認する。
        Book book = chapter.getBook();
        // This method declares no access handler, so ownership is checked here against the
        // chapter's book. The book is then passed to RequestContext.cacheModel.
        if (! book.isOwner(user) && ! book.isCollaborator(user)) {
            throw new IllegalArgumentException();
        }
        RequestContext.cacheModel(book);

        ChapterElement element = ChapterElementHelper.findElement(elementId);
        // An unknown element and one from another chapter both give a 404, as does an element
        // whose print_image finds no upload.
        if (element == null || chapter.isForeignElement(element)) {
            throw ErrorType.ERROR_404.newException();
        }
        Upload upload = ModelQueries.findById(Upload.class, element.getConfigString("print_image", null));
        if (upload == null) {
            throw ErrorType.ERROR_404.newException();
        }
        sendImage(upload.getFile());
    }

    /**
     * 印刷用のイメージを消す。
     * @param element 要素のモデル
     */
    @Transactional
    @AccessControl2(
            roles = Role.WRITER,
            handler = EditorChapterElementAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR})
    public void remove(ChapterElement element) {
        // Only the config reference is set to null; the Upload itself is not deleted here.
        element.setConfig("print_image", null);
        element.save();

        Chapter chapter = RequestContext.requireModel(Chapter.class);
        chapter.updateContent();
    }
}
