/*
 * Exposes a chapter element's revision history as JSON. load returns the element's
 * RevisionTimeline, detail returns its raw revision records between two times, and diff returns an
 * ElementDiffView between two points. load and detail find the element in any book, answer 404
 * when it is absent, cache the owning book in RequestContext and answer 401 when the user cannot
 * access it. diff relies on the annotation's EditorAccessHandler and book-role access types
 * instead, and uses a different lookup.
 */
package com.zensario.revision.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.revision.ElementDiffView;
import com.zensario.revision.RevisionTimeline;

public class ElementRevisionController extends BaseController {
    /**
     * 取得 content element 的修訂歷程
     */
    @AccessControl2(roles = {Role.WRITER, Role.READER})
    public JsonObject load(User user, String elementId) {
        ChapterElement element = null;

        if ((element = ChapterElementHelper.findElementInAnyBook(elementId)) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        Book book;

        // 查詢內容模組資訊
        RequestContext.cacheModel(book = element.getChapter().getBook());

        if (!book.canAccess(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        RevisionTimeline revisionTimeline = new RevisionTimeline(element);
        return revisionTimeline.toJson();
    }

    /**
     * 依截至編輯時間與播布時間來查看內容模組內容
     */
    @AccessControl2(roles = {Role.WRITER, Role.READER})
    public JsonArray detail(User user, String elementId, long from, String to) {
        ChapterElement element = null;

        if ((element = ChapterElementHelper.findElementInAnyBook(elementId)) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        Book book;
        // 查詢內容模組資訊
        RequestContext.cacheModel(book = element.getChapter().getBook());

        if (!book.canAccess(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        // "current_time" means now; any other value must be epoch millis, or Long.parseLong throws
        // NumberFormatException. from is already bound as a long.
        long endTime = "current_time".equals(to) ? System.currentTimeMillis() : Long.parseLong(to);

        return JsonConverter.toJsonArray(
                element.getAllRevisionRecordsInRange(from, endTime));
    }

    /**
     * 比較內容模組兩個時間點之間的差異
     */
    @AccessControl2(roles = {Role.WRITER, Role.READER},
            handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER})
    public JsonObject diff(String elementId, String from, String to) {
        ChapterElement element = ChapterElementHelper.findElementByElementId(elementId);

        // from and to go to ElementDiffView unparsed, so keywords and millis are interpreted
        // there.
        ElementDiffView view = new ElementDiffView(element, from, to);
        return view.toJson();
    }
}
