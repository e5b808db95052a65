/*
 * Dispatcher for BOOK_COMMENT_CREATE events. It picks recipients through CommentEventHelper, then
 * fills the event with a helper-built title, the comment's body HTML and its open URL. For each
 * user passed to onEventNotified it sends a CommentCreateMail. Every callback casts the model to
 * Comment.
 */
package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.model.Model;

import java.util.List;

/**
 * This event is triggered when a new comment is added.
 */
public final class CommentCreateHandler extends EventDispatcher {

    private final CommentEventHelper helper = new CommentEventHelper();

    public CommentCreateHandler() {
        super(EventType.BOOK_COMMENT_CREATE);
    }

    @Override
    protected final List getTargetUsers(Model model) {
        return helper.getRecipients((Comment) model);
    }

    @Override
    protected final void prepareEvent(Event event, Model model, User creator) {
        Comment comment = (Comment) model;
        event.setTitle(helper.buildTitle(getEventType(), creator, comment));
        // The event content is the current comment text rendered as escaped paragraph HTML.
        event.setContent(comment.getBodyHtml());
        event.setUrl(CommentEventHelper.getOpenUrl(comment));
    }

    @Override
    protected final void onEventNotified(Event event, Model model, User user) {
        Comment comment = (Comment) model;
        CommentCreateMail mail = new CommentCreateMail(user, comment);
        mail.sendAll();
    }

}
