/*
 * Email counterpart of the comment update event. The subject names the comment's creator and its
 * subject title in the receiver's locale. The body repeats that subject as the link line, then
 * shows the new body, a change label and the old comment's initial body, using CommentEventHelper
 * for each piece.
 */
package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;

import java.util.Locale;

final class CommentUpdateMail extends EventMailer {

    private final CommentEventHelper helper = new CommentEventHelper();
    private final Comment oldComment;
    private final Comment newComment;

    CommentUpdateMail(User receiver, Comment oldComment, Comment newComment) {
        super(receiver, MailType.BOOK_COMMENT_UPDATE);
        this.oldComment = oldComment;
        this.newComment = newComment;
    }

    @Override
    protected final String buildSubject(User user) {

        String name = Users.getDisplayName(newComment.getCreator());
        String root = helper.getSubjectTitle(newComment);
        return I18n.formatIn(user.getLocale(), "label.event_for_update_comment", name, root);
    }

    @Override
    protected final String buildBody(User user) {

        Locale locale = user.getLocale();
        // buildSubject is called again so the link line in the body matches the mail subject word
        // for word.
        XmlWriter xml = helper.buildNotice(buildSubject(user), user, newComment);
        helper.appendSeparator(xml);
        helper.appendText(xml, newComment.getBodyHtml());
        helper.appendChangeValue(xml, locale);
        helper.appendText(xml, oldComment.getInitialBodyHtml());
        return xml.toString();
    }
}
