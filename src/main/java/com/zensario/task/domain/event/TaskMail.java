/*
 * Formats the mail for task create and delete events, from a mail type and message key the caller
 * chooses. The subject fills the key with the trigger user's display name and the task title. The
 * body repeats that subject with a View link, then adds a separator and the description with
 * absolute image paths.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.task.domain.Task;

public final class TaskMail extends EventMailer {

    private final Task task;
    private final String eventKey;

    private final EventHelper helper = new EventHelper();

    public TaskMail(User mailReceiver, MailType mailType, Task task, String eventKey) {
        super(mailReceiver, mailType);
        this.task = task;
        this.eventKey = eventKey;
    }

    @Override
    protected final String buildSubject(User mailReceiver) {
        // The user who acted: the creator on create, the deleting user on delete.
        final String triggerName = Users.getDisplayName(this.task.getStringAttribute(Event.TRIGGER));
        // The key must be a pattern that takes the name and the title as its two arguments.
        return I18n.formatIn(mailReceiver.getLocale(), this.eventKey, triggerName, this.task.getTitleHtml());
    }

    @Override
    protected final String buildBody(User mailReceiver) {
        // The subject is rebuilt for each receiver, so the body's lead follows that receiver's
        // locale.
        XmlWriter xw = this.helper.taskBody(mailReceiver, this.buildSubject(mailReceiver), this.task);
        this.helper.appendSeparator(xw);
        this.helper.appendText(xw, EventHelper.absoluteImageUrls(this.task.getDescription()));
        return xw.toString();
    }

}
