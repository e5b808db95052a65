/*
 * Notification mail for a new comment, addressed to one recipient. The subject line is localized
 * in the recipient's locale from the commenter's display name and the subject title. The body
 * repeats that subject inside a helper-built notice, followed by a separator and the comment's
 * body HTML.
 */
package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;

final class CommentCreateMail extends EventMailer {

    private final CommentEventHelper helper = new CommentEventHelper();
    private final Comment comment;

    CommentCreateMail(User recipient, Comment comment) {
        super(recipient, MailType.BOOK_COMMENT_CREATE);
        this.comment = comment;
    }

    @Override
    protected final String buildSubject(User recipient) {
        String userName = Users.getDisplayName(comment.getCreator());
        String subjectName = helper.getSubjectTitle(comment);
        return I18n.formatIn(recipient.getLocale(), "label.event_for_create_comment", userName, subjectName);
    }

    @Override
    protected final String buildBody(User recipient) {
        // Rebuilding the subject keeps the body heading identical to the mail's subject line.
        String subject = buildSubject(recipient);

        XmlWriter writer = helper.buildNotice(subject, recipient, comment);
        CommentEventHelper.appendSeparator(writer);
        CommentEventHelper.appendText(writer, comment.getBodyHtml());

        return writer.toString();
    }
}
