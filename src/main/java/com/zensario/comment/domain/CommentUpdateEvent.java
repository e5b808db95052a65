/*
 * Dispatches the book-comment-update event. Target users come from
 * CommentEventHelper.getRecipients. For each combined notification, the event gets a localised
 * title, HTML content and the comment's open URL, and then a CommentUpdateMail goes to the user.
 * The content shows the new body first, then a change label, then the previous body.
 */
package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.model.Model;
import com.zensario.task.domain.event.ValueHistory;

import java.util.List;

/**
 * 当评论被更新，通知相关联的用户。
 * <p>
 * 发送通知消息给图书的关注人和评论的创建人。
 *
 */
public final class CommentUpdateEvent extends EventDispatcher {

    private final CommentEventHelper helper = new CommentEventHelper();

    public CommentUpdateEvent() {
        super(EventType.BOOK_COMMENT_UPDATE);
    }

    @Override
    protected final void prepareCombinedEvent(Event event, ValueHistory valueHistory, User user) {

        // The first value in the history is the comment before the change and the last is the
        // newest. Several edits therefore collapse into a single before/after pair.
        Comment oldComment = (Comment) valueHistory.getFirst();
        Comment newComment = (Comment) valueHistory.getLast();
        // The title is built from the new comment, so it names its creator and subject in the
        // recipient's locale.
        event.setTitle(helper.buildTitle(getEventType(), user, newComment));
        event.setContent(buildChanges(newComment, oldComment, user));
        event.setUrl(CommentEventHelper.getOpenUrl(newComment));
    }

    @Override
    protected final void onCombinedNotified(ValueHistory valueHistory, User user) {
        // Passes the first value as the old comment and the last as the new one, matching the mail
        // constructor's parameter order.
        new CommentUpdateMail(user, (Comment) valueHistory.getFirst(), (Comment) valueHistory.getLast()).sendAll();
    }

    @Override
    protected final List getTargetUsers(Model model) {
        return helper.getRecipients((Comment) model);
    }

    /**
     * 获取更新的内容
     *
     * @param oldComment the old comment content
     * @param newComment the new comment content
     * @param user the user
     * @return update items in xml format
     */
    private String buildChanges(Comment newComment, Comment oldComment, User user) {

        XmlWriter xml = new XmlWriter();
        // The order matters: the new body, then the label div, then the old comment's initial
        // body, which is the same layout the mail body uses.
        xml.appendText(newComment.getBodyHtml());
        xml.openTag("div", "class", "label")
           .appendText(I18n.translateIn(user.getLocale(), "label.value_before_the_change")).openTag("/div");
        xml.appendText(oldComment.getInitialBodyHtml());
        return xml.toString();
    }
}
