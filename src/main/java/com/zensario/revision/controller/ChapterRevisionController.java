/*
 * Serves a chapter's revision history: resolving an id to a chapter, listing revision records in a
 * time range, drawing a timeline, rendering content at a time point, comparing two points, and
 * restoring an earlier state. Five of the six methods share one access rule. An anonymous caller
 * gets through only when revision access is enabled globally, and a signed-in user must pass the
 * book's canAccess check. view also lets canEdit pass. view and diff bind the chapter to the
 * current NumberingContext before rendering and always close that context afterwards. restore
 * relies on its annotations for access and on @Transactional for atomicity.
 */
package com.zensario.revision.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.ChapterTimeline;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.revision.ChapterDiffBuilder;
import com.zensario.revision.RevisionTimeline;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.time.TimelineBuilder;
import com.zensario.util.AppUtils;

public class ChapterRevisionController extends BaseController {
    /**
     * 取得章節的所有發佈歷程
     */
    @AccessControl2(allowAnonymous = true)
    public JsonObject load(User user, String chapterId) {
        Chapter chapter = null;
        Book book = null;


        // The id is tried as a chapter id first. If no chapter matches, it is tried as a book id,
        // and only an article book falls back to its first chapter.
        if ((chapter = Chapter.findById(chapterId)) == null) {
            // 可能是書的 ID
            if ((book = BookUtils.findBookById(chapterId)) != null && book.isArticle()) {
                // 只有一章的文章
                chapter = book.getChapters().get(0);
            }
        } else {
            book = chapter.getBook();
        }

        // A 404 is raised only when neither lookup produced a book, so it also covers a chapter
        // whose book is null.
        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }

        // Anonymous callers depend on the global revision-access switch, while signed-in users are
        // judged per book.
        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // 查詢章節資訊
        RequestContext.cacheModel(book);
        return new RevisionTimeline(chapter).toJson();
    }

    /**
     * 依截至編輯時間與播布時間來查看章節內容
     */
    @AccessControl2(allowAnonymous = true)
    public JsonArray detail(User user, Chapter chapter, long from, String to) {
        Book book = chapter.getBook();

        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // "current_time" means now. Any other value must parse as milliseconds, so "5000" gives
        // endTime 5000 and non-numeric text throws NumberFormatException.
        long endTime = "current_time".equals(to) ? System.currentTimeMillis() : Long.parseLong(to);

        // The book is cached in the request before the records are converted to JSON.
        RequestContext.cacheModel(book);
        return JsonConverter.toJsonArray(
                chapter.getAllRevisionRecordsInRange(from, endTime));
    }

    /**
     * 章節修訂歷程
     */
    @AccessControl2(roles = {Role.WRITER, Role.READER})
    public JsonArray timeline(User user, Chapter chapter) {
        Book book = chapter.getBook();

        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // 查詢章節資訊
        RequestContext.cacheModel(book);

        // 繪製時間軸
        TimelineBuilder timelineBuilder = new ChapterTimeline(chapter).buildTimeline();
        return timelineBuilder.toJsonArray();
    }

    /**
     * 查看指定時間點的章節內容
     */
    @AccessControl2(allowAnonymous = true)
    public JsonObject view(User user, Chapter chapter) {
        Book book = chapter.getBook();

        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限 (canEdit also knows a branch's owner, whom canAccess does not)
            if (!book.canAccess(user) && !book.canEdit(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // The time point comes from the request path rather than a method parameter.
        final String to = pathSegment(3);

        final long end;
        // -1 marks the live content. Otherwise a publishing id is replaced by its creation time,
        // and anything else must be raw milliseconds.
        if ("current_time".equals(to)) {
            end = -1;
        } else {
            Publishing publishing = PublishingLookup.findById(to);
            end = publishing != null ? publishing.getCreateTimeInMillis() : Long.parseLong(to);
        }
        try {
            NumberingContext.currentContext().setChapter(chapter);
            StringBuilder sb = new StringBuilder();
            // With end == -1 the chapter's current elements are rendered. Otherwise the revisions
            // linked as of end are rendered in their order.
            for (ChapterElement element : end == -1 ?
                    chapter.getElements() :
                    chapter.getLinkedRevisions(end)) {
                // Each element is rendered for web export with no theme.
                sb.append(RendererFactory.create(element).render((Theme) null, ExportType.WEB));
            }

            return JsonConverter.buildObject(obj -> {
                // The title is built from end as text, so live content yields a title from "-1".
                obj.putString("title", BookUtils.getRevisionTitle(String.valueOf(end)));
                obj.putString("content", sb.toString());
            });
        } finally {
            // Closing in finally discards the numbering state set above even when rendering
            // throws.
            NumberingContext.closeContext();
        }
    }

    /**
     * 比較章節兩個時間點之間的差異
     */
    @AccessControl2(allowAnonymous = true)
    public JsonObject diff(User user, Chapter chapter, String from, String to) {
        Book book = chapter.getBook();

        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        Publishing publishing;
        // 要比較的時間點
        if ((publishing = PublishingLookup.findById(from)) != null) {
            from = Long.toString(publishing.getCreateTimeInMillis());
        }

        if ((publishing = PublishingLookup.findById(to)) != null) {
            to = Long.toString(publishing.getCreateTimeInMillis());
        }

        try {
            NumberingContext.currentContext().setChapter(chapter);
            // The numbering context must hold this chapter before the diff is built.
            return new ChapterDiffBuilder(user, chapter, from, to).toJson();
        } finally {
            NumberingContext.closeContext();
        }
    }

    /**
     * Only writers who own or collaborate on the book may restore. The transaction makes the
     * restore and the content update commit or fail together. The order matters: updateContent
     * runs after restore so that it reflects the restored state.
     */
    @Transactional
    @AccessControl2(roles = Role.WRITER,
            handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public void restore(Chapter chapter, long timepoint) {

        // 開始還原
        chapter.restore(timepoint);
        // 更新章節內容
        chapter.updateContent();
    }
}
