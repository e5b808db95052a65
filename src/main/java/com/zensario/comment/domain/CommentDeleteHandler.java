/*
 * Dispatcher for BOOK_COMMENT_DELETE events that mirrors the create handler except for the event
 * content. That content is a "value before the change" label followed by the comment's initially
 * loaded body, since the current content may already be cleared. Recipients and the URL come from
 * CommentEventHelper, and each user passed to onEventNotified gets a CommentDeleteMail.
 */
package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.model.Model;

import java.util.List;

/**
 * This event is triggered when a book comment is deleted.
 */
public final class CommentDeleteHandler extends EventDispatcher {

    private final CommentEventHelper helper = new CommentEventHelper();

    public CommentDeleteHandler() {
        super(EventType.BOOK_COMMENT_DELETE);
    }

    @Override
    protected final List getTargetUsers(Model model) {
        return helper.getRecipients((Comment) model);
    }

    @Override
    protected final void prepareEvent(Event event, Model model, User creator) {
        Comment comment = (Comment) model;
        event.setTitle(helper.buildTitle(getEventType(), creator, comment));

        XmlWriter writer = new XmlWriter();
        writer.openTag("div", "class", "label");
        // The label is translated in the event creator's locale, not in each recipient's.
        writer.appendText(I18n.translateIn(creator.getLocale(), "label.value_before_the_change"));
        writer.openTag("/div");
        // The initial body is the CONTENT as loaded, so a comment cleared before deletion still
        // shows its earlier text.
        writer.appendText(comment.getInitialBodyHtml());

        event.setContent(writer.toString());
        event.setUrl(CommentEventHelper.getOpenUrl(comment));
    }

    @Override
    protected final void onEventNotified(Event event, Model model, User user) {
        Comment comment = (Comment) model;
        CommentDeleteMail mail = new CommentDeleteMail(user, comment);
        mail.sendAll();
    }

}
