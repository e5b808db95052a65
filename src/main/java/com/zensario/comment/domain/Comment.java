/*
 * Persistent comment attached to a subject within a category, optionally nested under a parent
 * comment through parentId. It infers its type from the subject when the type has been cleared,
 * and renders stored text as escaped paragraph HTML. It lazily loads visible replies and
 * serializes to a base JSON shape that FULL and PAGE modes extend. Its @OnSave and @OnLoad
 * annotations attach CommentBeforeDelete and CommentBeforePersist respectively, and those hooks
 * and the delete notices read isEventNeeded and the initial CONTENT value.
 */
package com.zensario.comment.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.branch.domain.PullRequest;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.Unversioned;
import com.zensario.model.annotation.OnLoad;
import com.zensario.model.annotation.OnSave;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Todo;
import com.zensario.video.domain.Clip;
import com.zensario.visual.domain.VisualPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The comment displayed in a content page.
 */
@OnSave(handler = CommentBeforeDelete.class)
@OnLoad(handler = CommentBeforePersist.class)
public class Comment extends Model {

    private static final long serialVersionUID = 5490835457470486687L;

    @Unversioned
    private String content;
    private String subject;
    private String category;
    private String parentId;
    /**
     * New comments start as NORMAL, and getReplies loads only NORMAL replies.
     */
    private CommentState state = CommentState.NORMAL;
    /**
     * Defaults to BOOK, so setSubject's type inference is skipped unless the type was first set to
     * null.
     */
    private CommentType type = CommentType.BOOK;

    /**
     * Filled lazily by getReplies or seeded by addReply; once non-null, it is never queried again.
     */
    private List<Comment> replies;

    public String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
        if (type == null) {
            Chapter chapter = Chapter.findById(subject);
            if (chapter != null) {
                type = chapter.getType().isBlog() ? CommentType.BLOG : CommentType.BOOK;
                return;
            }
            Todo todo = ModelQueries.findById(Todo.class, subject);
            if (todo != null) {
                type = CommentType.REVIEW_REQUEST;
                return;
            }
            Clip clip = ModelQueries.findById(Clip.class, subject);
            if (clip != null) {
                type = CommentType.VIDEO;
                return;
            }

            Book book = RequestContext.getModel(Book.class);
            // ELEMENT needs a Book in the request context; with one present, any subject
            // containing an underscore counts as an element without a lookup.
            if (book != null && (subject.contains("_") || ChapterElementHelper.findElement(subject) != null)) {
                type = CommentType.ELEMENT;
                return;
            }

            VisualPage page = ModelQueries.findById(VisualPage.class, subject);
            if (page != null) {
                type = CommentType.VISUAL;
                return;
            }

            Answer answer = ModelQueries.findById(Answer.class, subject);
            if (answer != null) {
                type = CommentType.ANSWER;
                return;
            }

            type = CommentType.CUSTOMER;
        }
    }

    public String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public String getParentId() {
        return parentId;
    }

    public final void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public CommentState getState() {
        return state;
    }

    public final void setState(CommentState state) {
        this.state = state;
    }

    public CommentType getType() {
        return type;
    }

    public final void setType(CommentType type) {
        this.type = type;
    }

    public String getBodyHtml() {
        return formatHtml(content);
    }

    /**
     * Renders the CONTENT value as first loaded rather than the current field, so delete notices
     * show the text from before any change.
     */
    public String getInitialBodyHtml() {
        return formatHtml((String) getInitialData("CONTENT"));
    }

    private static String formatHtml(String content) {
        XmlWriter writer = new XmlWriter();
        writer.openTag("p");
        if (content != null) {
            // The text is escaped after TextMode.HTML conversion and before newlines become <br
            // />, so those tags survive while user markup appears literally. Null content yields
            // an empty paragraph.
            writer.appendText(WebUtils.escapeHtml(TextMode.HTML.get(content)).replace("\n", "<br />"));
        }
        writer.openTag("/p");
        return writer.toString();
    }

    public List<Comment> getReplies() {
        if (replies == null) {

            // Loads only NORMAL children of this comment, oldest first, so SPAM and REMOVED
            // replies are hidden from the thread.
            replies = ModelQueries.findAll(Comment.class, (condition) -> {
                condition.addEqual("R_PARENT_ID", getId());
                condition.addEqual("R_STATE", CommentState.NORMAL);
            }, OrderBy.asc("R_CREATE_TIME"));
        }
        return replies;
    }

    /**
     * @return Whether dispatch event when persisting.
     */
    boolean isEventNeeded() {
        // Returns false when the comment is SPAM now or was SPAM when loaded. For example,
        // approving a spam comment (SPAM to NORMAL) still raises no event.
        return CommentState.SPAM != state && CommentState.SPAM != getInitialData("STATE");
    }

    /**
     * Adds a reply to the loaded reply list.
     */
    public final void addReply(Comment comment) {
        // If this runs before getReplies, the list created here stops getReplies from querying, so
        // only the added replies are returned.
        if (replies == null) {
            replies = new ArrayList<>();
        }
        replies.add(comment);
    }

    @Override
    public JsonObject toJson(JsonMode jsonMode) {
        JsonObject object = new JsonObject();
        object.putString("id", getId());
        object.putString("category", category);
        object.putString("subject", subject);
        object.putEnum("type", type);
        object.putEnum("state", state);
        object.putBoolean("isReply", parentId != null);
        object.putString("content", content);
        object.putLong("createTime", getCreateTimeInMillis());
        object.putLong("updateTime", getUpdateTimeInMillis());

        // The creator's name falls back to the raw user id when no user record is found.
        String creator = getCreator();
        User creatorUser = Users.findUser(creator);
        object.putObject("creator", creatorObject -> {
            creatorObject.putString("userid", creator);
            creatorObject.putString("name", creatorUser == null ? creator : creatorUser.getName());
        });

        // time repeats the createTime value.
        object.putLong("time", getCreateTimeInMillis());
        // FULL adds a replies array, only when non-empty and recursively in FULL mode, and sets
        // editable=true only for the logged-in creator. PAGE adds the document title instead.
        if (jsonMode == JsonMode.FULL) {
            List<Comment> replies = getReplies();
            if (!replies.isEmpty()) {
                object.putArray("replies", array -> replies.forEach(reply -> array.addValue(reply.toJson(JsonMode.FULL))));
            }
            User loginUser = RequestContext.getUser();
            if (loginUser != null && loginUser.getUserid().equals(creator)) {
                object.putBoolean("editable", true);
            }
        } else if (jsonMode == JsonMode.PAGE) {
            object.putString("document", getTitle());
        }
        return object;
    }

    private String getTitle() {
        StringBuilder builder = new StringBuilder();
        // Builds "Book - Subject"; for example, book Guide with chapter Intro gives "Guide -
        // Intro". A blank subject title leaves just the book title.
        builder.append(getBookTitle());
        String subjectTitle = getSubjectTitle();
        if (StringUtils.isNotBlank(subjectTitle)) {
            builder.append(" -").append(" ");
            builder.append(subjectTitle);
        }
        return builder.toString();
    }

    private String getBookTitle() {
        // A missing book yields a translated deleted-book label instead of failing.
        Book book = BookUtils.findBookById(category);
        return book == null ? I18n.translate("label.deleted_book") : book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
    }

    private String getSubjectTitle() {
        if (type == CommentType.VISUAL) {
            VisualPage page = VisualPage.findById(subject);
            return page == null ? I18n.translate("label.deleted_visual_page") : page.getTitleHtml();
        }

        if (type == CommentType.PULL_REQUEST) {
            PullRequest pullRequest = ModelQueries.findById(PullRequest.class, this.subject);
            return pullRequest == null ? I18n.translate("label.pull_request") : pullRequest.getTitle();
        }

        if (type == CommentType.ELEMENT) {
            String itemId = subject;
            ChapterElement element;
            // Ids of at least 33 characters that contain an underscore are looked up by their
            // first 16 characters, so a 40-character id with an underscore uses characters 0 to
            // 15. Other ids are looked up whole.
            if (itemId != null && itemId.length() >= 33 && itemId.contains("_")) {
                element = ChapterElementHelper.findElementCached(itemId.substring(0, 16));
            } else {
                element = ChapterElementHelper.findElementCached(itemId);
            }
            Chapter chapter = element == null ? null : element.getChapter();
            return chapter != null ? chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD) :
                    I18n.translate("label.deleted_chapter");
        }

        // BOOK, BLOG and every other type not handled above fall through to a chapter lookup by
        // subject.
        Chapter chapter = Chapter.findById(subject);
        return chapter == null ? I18n.translate("label.deleted_chapter") : chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
    }


    @Override
    public String toString() {
        // Prints as id/subject; the remove action's log line uses this form.
        return String.format("%s/%s", getId(), getSubject());
    }

}
