/*
 * Shared markup and recipient logic for task and answer notifications. answerBody and taskBody
 * start a mail body with a lead sentence and a View link; the link target depends on the
 * receiver's role in the channel. The title methods format localized event titles,
 * absoluteImageUrls rewrites image paths for use outside the site, and participantsExceptTrigger
 * drops the acting user from a participant list.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventMarkup;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.html.HtmlLink;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Task;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

final class EventHelper extends EventMarkup {

    final XmlWriter answerBody(User mailReceiver, String contentBeginning, Answer answer) {
        final XmlWriter xw = new XmlWriter();
        final StringBuilder paragraph = new StringBuilder();
        // The lead text and the link share one paragraph, separated by a single space.
        paragraph.append(contentBeginning).append(" ");
        final StringBuilder anchor = new StringBuilder();
        anchor.append(AppUtils.getDomainUrlWithSlash());
        // Owners and collaborators link to the in-app task view route, others to the answer's URL;
        // both are prefixed with the domain URL ending in a slash.
        if (answer.getChannel().isOwnerOrCollaborator(mailReceiver)) {
            anchor.append("!#/r/task/view/").append(answer.getTask().getId());
        } else {
            anchor.append(answer.getUrl());
        }
        paragraph.append(HtmlLink.link(anchor.toString(), I18n.translateIn(mailReceiver.getLocale(), "label.view")));
        this.appendText(xw, paragraph);
        return xw;
    }

    final XmlWriter taskBody(User mailReceiver, String contentBeginning, Task task) {
        final XmlWriter xw = new XmlWriter();
        // Unlike answerBody, the task body wraps its lead and link in a zero-margin div and
        // appends the link as an object rather than as text.
        xw.openTag("div", "style", "margin: 0px");
        xw.appendText(contentBeginning);
        xw.appendText(" ");
        final StringBuilder anchor = new StringBuilder();
        anchor.append(AppUtils.getDomainUrlWithSlash());
        if (task.getChannel().isOwnerOrCollaborator(mailReceiver)) {
            anchor.append("!#/r/task/view/").append(task.getId());
        } else {
            anchor.append(task.getUrl());
        }
        xw.appendObject(HtmlLink.link(anchor.toString(), I18n.translateIn(mailReceiver.getLocale(), "label.view")));
        xw.openTag("/div");
        return xw;
    }

    /**
     * Every occurrence of the prefix is replaced, so '/r/image/get/x' becomes the absolute form of
     * '/r/image/get/' followed by 'x'; null text returns null.
     */
    static String absoluteImageUrls(final String text) {
        return Strings.CS.replace(text, "/r/image/get/", AppUtils.toAbsoluteUrl("/r/image/get/"));
    }

    /**
     * The title names the user who acted: the creator on create, the updating or deleting user
     * otherwise.
     */
    final String taskTitle(EventType eventType, User triggeredUser, Task task) {
        final String triggerName = wrapObjectName(Users.getDisplayName(task.getStringAttribute(Event.TRIGGER)));
        return I18n.formatIn(
            triggeredUser.getLocale(),
            task.getType().getI18nLabel(eventType),
            triggerName, task.getTitleHtml()
        );
    }

    final String answerTitle(EventType eventType, User triggeredUser, Answer answer) {
        // Answer titles always name the answer's creator, and they use the event type's own title
        // pattern rather than a label from the task type.
        final String triggerName = wrapObjectName(Users.getDisplayName(answer.getCreator()));
        Task task = answer.getTask();
        return I18n.formatIn(
            triggeredUser.getLocale(),
            eventType.getTitle(),
            triggerName, task.getTitleHtml()
        );
    }

    static List<User> participantsExceptTrigger(Task task) {
        final String triggeredId = task.getStringAttribute("_EVENT_TRIGGER_");
        // Users are matched by id against the stored trigger id; users with a null id stay in the
        // list, and duplicates are not removed.
        return task.getParticipants().stream()
            .filter(user -> !triggeredId.equals(user.getUserid()))
            .collect(Collectors.toList());
    }

    static List<User> participantsExceptTrigger(Answer answer) {
        final String triggeredId = answer.getStringAttribute("_EVENT_TRIGGER_");
        return answer.getParticipants().stream()
            .filter(user -> !triggeredId.equals(user.getUserid()))
            .collect(Collectors.toList());
    }

}
