package com.zensario.base.tool.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.mail.Mail;
import com.zensario.base.tool.mail.MailSender;
import com.zensario.base.tool.mail.MailType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract base class for sending event-related email notifications to a
 * collection of {@link User}s.
 *
 * <p>Subclasses implement {@link #buildSubject(User)} to produce the email subject and
 * {@link #buildBody(User)} to produce the email body for a user.
 */
public abstract class EventMailer {

    private final Collection<User> recipients = new ArrayList<>();

    private final MailType mailType;

    protected EventMailer(User user, MailType mailType) {
        // Only the constructor adds a recipient, so exactly one mail is sent per sendAll call.
        recipients.add(user);
        this.mailType = mailType;
    }

    /** Sends one e-mail per recipient. */
    public final void sendAll() {
        for (User user : recipients) {
            Mail mail = new Mail();
            mail.setRecipient(user.getEmail());
            mail.setSubject(buildSubject(user));
            mail.setType(mailType);
            // Subject and body are built per recipient so each can use that user's locale.
            mail.setMessage(buildBody(user));
            new MailSender().send(mail);
        }
    }

    protected abstract String buildSubject(User user);

    protected abstract String buildBody(User user);
}
