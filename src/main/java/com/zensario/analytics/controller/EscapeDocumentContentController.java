/*
 * Rewrites stored element text through an XmlEscaper and saves each element whose text it changes.
 * load does this for every element of every chapter of a book taken from the path, refreshing a
 * chapter's content once if any of its elements changed, while escapeElement handles one element.
 * Both run in a transaction.
 */
package com.zensario.analytics.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.XmlEscaper;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.editor.controller.EditorAccessHandler;

import java.util.List;

@ParamName(name = "/escape_doc_content")
public class EscapeDocumentContentController extends BaseController {

    /**
     * One escaper per controller instance, shared by every escapeText call.
     */
    private final XmlEscaper escaper;

    public EscapeDocumentContentController() {
        escaper = new XmlEscaper();
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public void load() {
        final Book book;
        if ((book = BookUtils.findBookById(pathSegment(2))) == null) {
            throw ErrorType.ERROR_404.newException();
        }
        final List<Chapter> chapters;
        (chapters = book.getChapters()).forEach(chapter -> {
            // Every element is escaped even after one has changed; the flag only decides whether
            // the chapter content is refreshed once at the end.
            boolean updated = false;
            for (ChapterElement element : chapter.getElements()) {
                if (escapeText(element)) {
                    updated = true;
                }
            }
            if (updated) {
                chapter.updateContent();
            }
        });
    }

    @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    @Transactional
    public void escapeElement(final String id) {
        final ChapterElement element;
        // The lookup goes through the element cache; an unknown id gives a 404.
        if ((element = ChapterElementHelper.findElementCached(id)) == null) {
            throw ErrorType.ERROR_404.newException();
        }
        escapeText(element);
    }

    private boolean escapeText(final ChapterElement element) {
        final StringBuilder text;
        // A null from escapeXml leaves the element untouched and returns false, so callers treat
        // it as unchanged.
        if ((text = escaper.escapeXml(element.getAnyText())) != null) {
            // The owning book is cached in the request context before the element is saved.
            RequestContext.cacheModel(element.getChapter().getBook());
            // For images the escaped text is stored as the caption config; for other elements it
            // replaces the content.
            if (element.isImage()) {
                element.setConfig("caption", text.toString());
            } else {
                element.setContent(text.toString());
            }
            element.save();
            return true;
        }
        return false;
    }
}
