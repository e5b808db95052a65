/*
 * Handles comment actions on content pages: loading a subject's comment tree, reading, creating,
 * editing, removing and replying to comments, counting comments per subject, and redirecting to
 * the page a comment belongs to. create, update and reply all pass client content through
 * extractContent before storing it. Edit and remove are limited to the comment's creator. load,
 * summary and open are marked allowAnonymous.
 */
package com.zensario.comment.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.comment.domain.Comment;
import com.zensario.comment.domain.CommentHtmlFormatter;
import com.zensario.comment.domain.CommentQuery;
import com.zensario.comment.domain.CommentState;
import com.zensario.comment.domain.CommentType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

/**
 * The controller is used to process the comments in book content pages,
 * blog pages and other content pages, such as video.
 */
public class CommentController extends BaseController {

    @AccessControl2(allowAnonymous = true)
    public JsonObject load(User user, String subject) {
        JsonObject jsonObject = CommentQuery.findTreeBySubject(subject).toJson();
        // signonRequired is true exactly when no user is resolved, telling the client that the
        // visitor is anonymous.
        jsonObject.putBoolean("signonRequired", user == null);
        return jsonObject;
    }

    /**
     * Returns only the base fields of SIMPLE mode, without nested replies or the editable flag.
     */
    public JsonObject get(Comment comment) {
        return comment.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(method = HttpMethod.POST)
    @Transactional
    public JsonObject create(JsonObject formData) {
        // setSubject runs while type is still the BOOK default, so its type lookup is skipped and
        // the form's type is what gets stored. type must name a CommentType constant; otherwise
        // valueOf throws before insert.
        Comment comment = new Comment();
        comment.setCategory(formData.getString("category"));
        comment.setSubject(formData.getString("subject"));
        comment.setContent(extractContent(formData));
        comment.setType(CommentType.valueOf(formData.getString("type")));
        comment.insert();
        return comment.toJson(JsonMode.FULL);
    }

    @AccessControl2(method = HttpMethod.POST)
    @Transactional
    public JsonObject update(User user, Comment comment, JsonObject formData) {
        // Check the create user.
        if (Users.isNotCreator(user, comment)) {
            throw ErrorType.ERROR_401.newException();
        }
        // Only the content changes; category, subject, type and parent stay as stored.
        comment.setContent(extractContent(formData));
        comment.save();
        return comment.toJson(JsonMode.FULL);
    }

    /**
     * Converts the raw content field into paragraph HTML through CommentHtmlFormatter; blank
     * content becomes an empty string.
     */
    private static String extractContent(JsonObject formData) {
        CommentHtmlFormatter formatter = new CommentHtmlFormatter();
        return formatter.format(formData.getString("content"));
    }

    @AccessControl2(method = HttpMethod.POST)
    @Transactional
    public JsonObject remove(User user, Comment comment) {
        // Check the create user.
        if (Users.isNotCreator(user, comment)) {
            throw ErrorType.ERROR_401.newException();
        }
        // A comment with replies is kept as a REMOVED placeholder with null content, so its
        // replies keep a parent and the client gets the new state. Otherwise it is deleted and the
        // response is null.
        if (CommentQuery.hasReplies(comment)) {
            comment.setState(CommentState.REMOVED);
            comment.setContent(null);
            comment.save();
            return new JsonObject("state", comment.getState());
        } else {
            comment.delete();
            return null;
        }
    }

    @AccessControl2(method = HttpMethod.POST)
    @Transactional
    public JsonObject reply(Comment parent, JsonObject formData) {
        // The reply copies type, category and subject from its parent so it lands in the same
        // thread, and links back through parentId; only the content comes from the form.
        String content = extractContent(formData);
        Comment reply = new Comment();
        reply.setType(parent.getType());
        reply.setCategory(parent.getCategory());
        reply.setSubject(parent.getSubject());
        reply.setParentId(parent.getId());
        reply.setContent(content);
        reply.insert();
        return reply.toJson(JsonMode.FULL);
    }

    /**
     * Counts the comments of each subject in the given category.
     *
     * @param category The category id, or book id.
     * @return Map of subject id to comment count.
     */
    @AccessControl2(allowAnonymous = true)
    public JsonObject summary(String category) {

        JsonObject jsonObject = new JsonObject();

        Condition condition = Condition.ofPairs("R_CATEGORY", category);

        // Every comment in the category increments its subject's counter, whatever its state. For
        // example, three comments on subject c1 and one on c2 give {"c1":3,"c2":1}.
        ModelQueries.forEach(Comment.class, condition, comment ->
                jsonObject.increment(comment.getSubject()));

        return jsonObject;
    }

    @AccessControl2(allowAnonymous = true)
    public void open(Comment comment) {
        CommentType type = comment.getType();
        String category = comment.getCategory();
        String subject = comment.getSubject();
        StringBuilder builder = new StringBuilder();

        // Blog and video comments use the category's primary publishing link when one exists; with
        // link "blog", subject s1 and id c9 this gives /blog/s1#c9. Without a publishing link it
        // falls back to /r/blog/s1#c9.
        if (type == CommentType.BLOG || type == CommentType.VIDEO) {
            Publishing publishing = PublishingLookup.findPrimaryByBookId(category);
            if (publishing != null) {
                builder.append(String.format("/%s/%s#%s", publishing.getLink(), subject, comment.getId()));
            } else {
                builder.append(String.format("/r/%s/%s#%s", type.toString().toLowerCase(),
                        subject, comment.getId()));
            }

        } else if (type == CommentType.PULL_REQUEST) {
            builder.append(String.format("/!#/r/pull_request/view/%s#%s", subject, comment.getId()));

        } else if (type == CommentType.TODO || type == CommentType.REVIEW_REQUEST) {
            builder.append(String.format("/!#/r/document_progress/load/%s/%s/%s",
                    category, subject, comment.getId()));
        } else {
            // All other types open the book viewer. The subject anchor is added only when the book
            // exists and is not an article, so a missing book yields the bare viewer path.
            builder.append("/r/viewer/book/").append(category);
            Book book = BookUtils.findBookById(category);
            if (book != null && !book.isArticle()) {
                builder.append("#").append(subject);
            }
        }
        redirect(builder.toString());
    }

}
