/*
 * Dispatches task-deletion notifications and their mails. The event shows the task description,
 * and its link is always the task's forum URL, with no branch on channel role. onEventNotified
 * sends a TaskMail that uses the task type's delete key as its subject pattern.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.mail.MailType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.model.Model;
import com.zensario.task.domain.Task;

import java.util.List;

public final class TaskDeleteEvent extends EventDispatcher {

    private final EventHelper helper = new EventHelper();

    public TaskDeleteEvent() {
        super(EventType.TASK_DELETE);
    }

    @Override
    protected final List getTargetUsers(Model trigger) {
        Task task = (Task) trigger;
        // Recipients leave out the user stored as the task's event trigger.
        return helper.participantsExceptTrigger(task);
    }

    @Override
    protected final void prepareEvent(Event event, Model trigger, User triggeredUser) {
        Task task = (Task) trigger;
        // set title
        event.setTitle(this.helper.taskTitle(this.getEventType(), triggeredUser, task));
        // set content
        final XmlWriter xw = new XmlWriter();
        xw.openTag("div", "class", "rabbitz_markdown_content");
        xw.appendText(task.getDescription());
        xw.openTag("/div");
        event.setContent(xw.toString());
        // set url
        event.setUrl(task.getForumUrl());
    }

    @Override
    protected final void onEventNotified(Event event, Model trigger, User triggeredUser) {
        Task task = (Task) trigger;
        // TaskMail formats the delete key with the trigger's display name and the task title, for
        // both the subject and the body's lead line.
        new TaskMail(triggeredUser, MailType.TASK_DELETE, task, task.getType().getDeleteEventKey()).sendAll();
    }

}
