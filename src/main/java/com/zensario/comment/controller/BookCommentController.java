/*
 * Serves the writer-facing comment management screen. load returns the view, and page returns a
 * sorted, paginated JSON list of comments filtered by the user's book access. spam, approve and
 * remove each change a single comment. Those three actions are POST-only and transactional, and
 * BookAccessHandler checks them per book using the category argument.
 */
package com.zensario.comment.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.book.BookAccessConditions;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.comment.domain.Comment;
import com.zensario.comment.domain.CommentState;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.PageList;
import com.zensario.model.SortType;
import com.zensario.util.AppUtils;

import java.util.logging.Logger;

/**
 * Manage comments for a document.
 */
public class BookCommentController extends BaseController {

    private static final Logger LOGGER = Logger.getLogger(BookCommentController.class.getName());

    @AccessControl2(roles = Role.WRITER)
    public ViewResult load() {
        return new ViewResult("Comments");
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonObject page(JsonObject targetPage) {

        // A page value of 0 is mapped to 1; any other value, including a negative one, passes
        // through unchanged.
        int pageNo = targetPage.getInt("page");
        if (pageNo == 0) {
            pageNo = 1;
        }

        User user = currentUser();

        ConditionGroup group = new ConditionGroup();

        // If regular user, only find owned comments
        if (AppUtils.isServiceMode() && !user.isAdmin()) {
            // In service mode a non-admin sees only rows whose R_CREATOR is their own user id;
            // admins, and every user outside service mode, skip this filter.
            Condition condition = new Condition();
            condition.addEqual("R_CREATOR", user.getUserid());
            group.add(condition);
        }

        // Restrict by the user's book access
        group.add(BookAccessConditions.bookAccessCondition(user, "CATEGORY"));

        // The sort column is the client's field name converted to snake case, defaulting to
        // createTime. sortMode is uppercased before SortType.valueOf, so "asc" works but an
        // unknown word throws IllegalArgumentException.
        OrderBy orderBy = new OrderBy(TextUtils.toSnakeCase(targetPage.getStringOrDefault("id", "createTime")),
                SortType.valueOf(targetPage.getStringOrDefault("sortMode", "DESC").toUpperCase()));

        // Runs the paged query over Comment with the grouped conditions and the ordering, then
        // renders the result as page JSON.
        PageList pageList = ModelQueries.paginate(Comment.class, group.toCondition(),
                orderBy, pageNo);

        return pageList.toPageJson();
    }

    /**
     * Marks the comment as spam. Once the state is SPAM, isEventNeeded returns false, so
     * CommentBeforePersist dispatches no create or update event for this comment.
     */
    @AccessControl2(roles = Role.WRITER, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
            AccessControlType.BOOK_REVIEWER}, handler = BookAccessHandler.class, method = HttpMethod.POST)
    @Transactional
    public void spam(String category, Comment comment) {
        comment.setState(CommentState.SPAM);
        comment.save();
    }

    /**
     * Restores NORMAL. A comment leaving SPAM still has SPAM as its initial state, so
     * isEventNeeded stays false for this save as well.
     */
    @AccessControl2(roles = Role.WRITER, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
            AccessControlType.BOOK_REVIEWER}, handler = BookAccessHandler.class, method = HttpMethod.POST)
    @Transactional
    public void approve(String category, Comment comment) {
        comment.setState(CommentState.NORMAL);
        comment.save();
    }

    /**
     * Hard-deletes the comment even when it has replies, unlike CommentController.remove, then
     * logs its id/subject pair together with the acting user.
     */
    @AccessControl2(roles = Role.WRITER, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
            AccessControlType.BOOK_REVIEWER}, handler = BookAccessHandler.class, method = HttpMethod.POST)
    @Transactional
    public void remove(String category, Comment comment) {
        comment.delete();
        LOGGER.info(comment + "_removed_by_" + currentUser());
    }

}
