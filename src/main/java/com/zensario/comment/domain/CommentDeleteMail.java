/*
 * Notification mail for a deleted comment. The subject comes from the localized delete template,
 * filled with the commenter's display name and the subject title. The body places that subject in
 * a notice, then adds a spacer, the "value before the change" label, a separator and the comment's
 * initial body HTML.
 */
package com.zensario.comment.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;

final class CommentDeleteMail extends EventMailer {

    private final CommentEventHelper helper = new CommentEventHelper();
    private final Comment comment;

    CommentDeleteMail(User recipient, Comment comment) {
        super(recipient, MailType.BOOK_COMMENT_DELETE);
        this.comment = comment;
    }

    @Override
    protected final String buildSubject(User recipient) {
        String userName = Users.getDisplayName(comment.getCreator());
        String subjectName = helper.getSubjectTitle(comment);
        return I18n.formatIn(recipient.getLocale(), "label.event_for_delete_comment", userName, subjectName);
    }

    @Override
    protected final String buildBody(User recipient) {
        String subject = buildSubject(recipient);

        XmlWriter writer = helper.buildNotice(subject, recipient, comment);
        CommentEventHelper.appendSpacer(writer);
        // Unlike the event content, this label uses the recipient's locale.
        CommentEventHelper.appendText(writer, I18n.translateIn(recipient.getLocale(), "label.value_before_the_change"));
        CommentEventHelper.appendSeparator(writer);
        CommentEventHelper.appendText(writer, comment.getInitialBodyHtml());

        return writer.toString();
    }
}
