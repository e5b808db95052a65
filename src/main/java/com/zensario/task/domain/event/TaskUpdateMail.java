/*
 * Formats the mail for a task update from the earlier and updated snapshots. The subject uses the
 * original task type's update key, filled with the updated task's updater and title. The body
 * repeats the subject with a View link and shows the new title and description. After a spacer and
 * the change label, it shows the initial title and description.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.task.domain.Task;

import java.util.Locale;

public final class TaskUpdateMail extends EventMailer {

    private final Task task;
    private final Task originalTask;

    private final EventHelper helper = new EventHelper();

    public TaskUpdateMail(User mailReceiver, Task originalTask, Task task) {
        super(mailReceiver, MailType.TASK_UPDATE);
        this.originalTask = originalTask;
        this.task = task;
    }

    @Override
    protected final String buildSubject(User mailReceiver) {
        final String actionerName = Users.getDisplayName(this.task.getUpdater());
        // The pattern key comes from the original task's type, while the name and the title come
        // from the updated task.
        return I18n.formatIn(mailReceiver.getLocale(), this.originalTask.getType().getUpdateEventKey(),
            actionerName, this.task.getTitleHtml());
    }

    @Override
    protected final String buildBody(User mailReceiver) {
        final Locale lc = mailReceiver.getLocale();
        // The subject is rebuilt, so the body's first line matches it in the receiver's locale.
        final XmlWriter xw = this.helper.taskBody(mailReceiver, buildSubject(mailReceiver), this.task);
        this.helper.appendSeparator(xw);
        this.helper.appendText(xw, this.task.getTitleHtml());
        this.helper.appendText(xw, EventHelper.absoluteImageUrls(this.task.getDescription()));
        this.helper.appendSpacer(xw);

        this.helper.appendChangeValue(xw, lc);
        this.helper.appendText(xw, this.originalTask.getInitialTitleHtml());
        this.helper.appendText(xw, EventHelper.absoluteImageUrls(this.originalTask.getInitialDescription()));
        return xw.toString();
    }

}
