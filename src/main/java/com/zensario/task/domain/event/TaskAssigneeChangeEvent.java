/*
 * Dispatches notifications when a task's assignee changes. Recipients are the task's participants
 * other than the stored trigger user. The event content shows the localized assignee label, the
 * assignee's name and, when there is one, the task description. The link depends on the acting
 * user's role in the channel.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.model.Model;
import com.zensario.task.domain.Task;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class TaskAssigneeChangeEvent extends EventDispatcher {

    private final EventHelper helper = new EventHelper();

    public TaskAssigneeChangeEvent() { super(EventType.TASK_ASSIGNEE_CHANGE); }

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
        // The label is translated into the acting user's locale.
        final Locale locale = triggeredUser.getLocale();
        xw.openTag("div", "class", "label");
        xw.appendText(I18n.translateIn(locale, "label.assignee"));
        xw.openTag("/div");
        xw.openTag("div");
        final User assignee = task.getAssigneeUser();
        // A dash stands in when the task has no assignee user.
        xw.appendText(
            assignee != null
                ? assignee.getName()
                : "-"
        );
        xw.openTag("/div");
        // The description block is left out for a null, empty or whitespace-only description.
        if (StringUtils.isNotBlank(task.getDescription())) {
            xw.openTag("div", "class", "rabbitz_markdown_content");
            xw.appendText(task.getDescription());
            xw.openTag("/div");
        }
        event.setContent(xw.toString());
        // set url
        if (task.getChannel().isOwnerOrCollaborator(triggeredUser)) {
            // Owners and collaborators get the task view route; everyone else gets the task's URL.
            event.setUrl("!#/r/task/view/" + task.getId());
        } else {
            event.setUrl(task.getUrl());
        }
    }

}
