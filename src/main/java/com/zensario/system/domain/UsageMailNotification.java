package com.zensario.system.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.mail.MailType;

final class UsageMailNotification extends EventMailer {
    private final Event event;

    UsageMailNotification(User recipient, Event event) {
        // The mail type is looked up by the event type's name. valueOf throws
        // IllegalArgumentException if MailType has no constant of that name.
        super(recipient, MailType.valueOf(event.getType().toString()));
        this.event = event;
    }

    @Override
    protected final String buildSubject(User recipient) {
        // Title and content are passed through unchanged, so any markup from prepareEvent reaches the
        // mail as is.
        return event.getTitle();
    }

    @Override
    protected final String buildBody(User recipient) {
        return event.getContent();
    }
}
