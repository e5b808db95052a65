/*
 * Serves reader feedback on books and chapters: reading cached statistics, saving feedback or
 * change requests, and clearing a book's cached statistics. Every save goes through Feedback.save
 * and is then handed to the shared FeedbackCache, so later statistics reads include it; reset
 * drops that cache for one book.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.feedback.Feedback;
import com.zensario.book.feedback.FeedbackCache;
import com.zensario.book.feedback.FeedbackStats;
import com.zensario.book.feedback.FeedbackType;
import com.zensario.json.JsonObject;
import com.zensario.model.InnerRevisionType;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Todo;

public class FeedbackController extends BaseController {

    @AccessControl2(allowAnonymous = true)
    public JsonObject get(String id) {
        // The id is tried as a book first and then as a chapter; if neither exists, a 404 is
        // thrown. A chapter id limits the statistics to that chapter, while a book id covers the
        // whole book.
        Book book = BookUtils.findBookById(id);
        Chapter targetChapter = null;
        if (book == null) {
            targetChapter = Chapter.findById(id);
            if (targetChapter == null) {
                throw ErrorType.ERROR_404.newException();
            }
            book = targetChapter.getBook();
        }
        User user = currentUser();

        // True only for a signed-in writer who owns the book; anonymous callers get false.
        boolean isOwner = user != null && user.isWriter() && book.isOwner(user);
        JsonObject feedback = new JsonObject();
        feedback.putBoolean("isOwner", isOwner);

        FeedbackCache cache = FeedbackCache.getInstance();
        FeedbackStats feedbackStats;
        if (targetChapter != null) {
            feedbackStats = cache.getStatsForChapter(targetChapter);
        } else {
            feedbackStats = cache.getStatsForBook(book);
        }
        feedback.putValue("statistics", feedbackStats.toJson(book));

        return feedback;
    }

    @AccessControl2(allowAnonymous = true)
    @Transactional
    public void send(String id, JsonObject body) {
        Feedback feedback = new Feedback();

        // The subject is the raw id from the request and is not looked up here.
        feedback.setSubject(id);
        feedback.setTypeByName(body.getString("type"));
        feedback.setReasons(body.getArray("reasons"));
        feedback.setComment(body.getString("comment"));
        feedback.save();

        // The cache is told about the new feedback only after it has been saved.
        FeedbackCache.getInstance().onFeedbackSaved(feedback);
    }

    @AccessControl2(allowAnonymous = true)
    @Transactional
    public void sendReport(User user, Chapter chapter, JsonObject body) {
        // Anonymous users may send a change request only when the chapter's book has a primary
        // publishing; otherwise a translated sign-on error is thrown.
        if (user == null && PublishingLookup.findPrimaryByBookId(chapter.getStringAttribute("R_BOOK_ID")) == null) {
            throw ErrorType.ERROR.newExceptionWithMessage(I18n.translate("label.signon_required_to_submit_change_request"));
        }
        Feedback feedback = new Feedback();

        feedback.setSubject(chapter.getId());
        feedback.setType(FeedbackType.CHANGE_REQUEST);
        // Element and comment are joined with one space, e.g. element "p3" and comment "typo" give
        // "p3 typo".
        feedback.setComment(String.format("%s %s", body.getValue("element"), body.getValue("comment")));
        feedback.save();

        // Each change request also creates a task, which gets a CREATED revision.
        new Todo(feedback).addRevision(InnerRevisionType.CREATED);

        FeedbackCache.getInstance().onFeedbackSaved(feedback);
    }

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
    @Transactional
    public void reset(String id) {
        Book book = ModelQueries.findById(Book.class, id);
        // Nothing happens unless the book exists, the current user owns it and the request is a
        // POST.
        if (book != null && book.isOwner(currentUser()) && isPost()) {
            FeedbackCache.getInstance().invalidate(book);
        }
    }
}
