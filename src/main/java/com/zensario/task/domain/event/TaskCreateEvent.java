/*
 * Dispatches task-creation notifications and their mails. prepareEvent sets a title from the task
 * type's label, wraps the task description in a markdown div and picks the link by channel role.
 * onEventNotified then sends a TaskMail whose subject pattern is the task type's create key.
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

public final class TaskCreateEvent extends EventDispatcher {

    private final EventHelper helper = new EventHelper();

    public TaskCreateEvent() {
        super(EventType.TASK_CREATE);
    }

    @Override
    protected final List getTargetUsers(Model trigger) {
        Task task = (Task) trigger;
        return helper.participantsExceptTrigger(task);
    }

    @Override
    protected final void prepareEvent(Event event, Model trigger, User triggeredUser) {
        Task task = (Task) trigger;
        // set title
        event.setTitle(this.helper.taskTitle(this.getEventType(), triggeredUser, task));
        // set content
        final XmlWriter xw = new XmlWriter();
        // The description is wrapped with no blank check, unlike in the assignee-change event.
        xw.openTag("div", "class", "rabbitz_markdown_content");
        xw.appendText(task.getDescription());
        xw.openTag("/div");
        event.setContent(xw.toString());
        // set url
        if (task.getChannel().isOwnerOrCollaborator(triggeredUser)) {
            // Owners and collaborators get the in-app task view route; others get the task's own
            // URL.
            event.setUrl("!#/r/task/view/" + task.getId());
        } else {
            event.setUrl(task.getUrl());
        }
    }

    @Override
    protected final void onEventNotified(Event event, Model trigger, User triggeredUser) {
        Task task = (Task) trigger;
        // TaskMail fills the create key's pattern with the trigger's display name and the task
        // title.
        new TaskMail(triggeredUser, MailType.TASK_CREATE, task, task.getType().getCreateEventKey()).sendAll();
    }

}
