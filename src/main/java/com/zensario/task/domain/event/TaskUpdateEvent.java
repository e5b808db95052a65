/*
 * Dispatches task-update notifications from a combined history of the task, where the first
 * snapshot holds the state before and the last holds the state after. prepareCombinedEvent builds
 * a title, content showing the new title and description followed by the initial ones under a
 * localized label, and a role-dependent link. onCombinedNotified mails both snapshots through
 * TaskUpdateMail.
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

public final class TaskUpdateEvent extends EventDispatcher {

    private final EventHelper helper = new EventHelper();

    public TaskUpdateEvent() {
        super(EventType.TASK_UPDATE);
    }

    @Override
    protected final List getTargetUsers(Model trigger) {
        Task task = (Task) trigger;
        return helper.participantsExceptTrigger(task);
    }

    @Override
    protected final void prepareCombinedEvent(Event event, ValueHistory valueHistory, User triggeredUser) {
        // If only one update was recorded, first and last are the same object, so before and after
        // come from one task.
        final Task originalTask = (Task) valueHistory.getFirst();
        final Task updatedTask = (Task) valueHistory.getLast();
        // set title
        event.setTitle(this.helper.taskTitle(this.getEventType(), triggeredUser, updatedTask));
        // set content
        final XmlWriter xw = new XmlWriter();
        final Locale locale = triggeredUser.getLocale();
        xw.openTag("div");
        xw.appendText(updatedTask.getTitleHtml());
        xw.openTag("/div");
        xw.openTag("div", "class", "rabbitz_markdown_content");
        xw.appendText(updatedTask.getDescription());
        xw.openTag("/div");
        // values before the change
        xw.openTag("div", "class", "label");
        xw.appendText(I18n.translateIn(locale, "label.value_before_the_change"));
        xw.openTag("/div");
        xw.openTag("div");
        // The before values are the first snapshot's initial title and description, not its
        // current ones.
        xw.appendText(originalTask.getInitialTitleHtml());
        xw.openTag("/div");
        xw.openTag("div", "class", "rabbitz_markdown_content");
        xw.appendText(originalTask.getInitialDescription());
        xw.openTag("/div");
        event.setContent(xw.toString());
        // set url
        if (originalTask.getChannel().isOwnerOrCollaborator(triggeredUser)) {
            // Channel membership is checked on the first snapshot, while the link points at the
            // updated task.
            event.setUrl("!#/r/task/view/" + updatedTask.getId());
        } else {
            event.setUrl(updatedTask.getUrl());
        }
    }

    @Override
    protected final void onCombinedNotified(ValueHistory valueHistory, User triggeredUser) {
        final Task originalTask = (Task) valueHistory.getFirst();
        final Task updatedTask = (Task) valueHistory.getLast();
        // The constructor takes the earlier snapshot first, then the updated task.
        new TaskUpdateMail(triggeredUser, originalTask, updatedTask).sendAll();
    }

}
