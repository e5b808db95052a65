/*
 * Base for the answer create and delete dispatchers, with an Answer as the trigger. The dispatcher
 * framework calls getTargetUsers, prepareEvent and onEventNotified to get the recipients, the
 * event's title, HTML content and link, and the follow-up AnswerMail. Each call casts the trigger
 * to Answer, and all of them share one EventHelper for titles, recipient filtering and the mail
 * body.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.model.Model;
import com.zensario.task.domain.Answer;

import java.util.List;

abstract class AnswerEvent extends EventDispatcher {

    private final EventHelper helper = new EventHelper();

    public AnswerEvent(EventType eventType) {
        super(eventType);
    }

    @Override
    protected final List getTargetUsers(Model trigger) {
        Answer answer = (Answer) trigger;
        // Recipients are the answer's participants, minus the user whose id is stored in the
        // answer's event-trigger attribute.
        return helper.participantsExceptTrigger(answer);
    }

    @Override
    protected final void prepareEvent(Event event, Model trigger, User triggeredUser) {
        Answer answer = (Answer) trigger;
        event.setTitle(this.helper.answerTitle(this.getEventType(), triggeredUser, answer));
        // set content
        final XmlWriter xw = new XmlWriter();
        xw.openTag("div", "class", "rabbitz_markdown_content");
        xw.appendText(answer.getDescription());
        xw.openTag("/div");
        event.setContent(xw.toString());
        // set url
        if (answer.getChannel().isOwnerOrCollaborator(triggeredUser)) {
            event.setUrl("!#/r/task/view/" + answer.getTask().getId());
        } else {
            event.setUrl(answer.getUrl());
        }
    }

    @Override
    protected final void onEventNotified(Event event, Model trigger, User triggeredUser) {
        Answer answer = (Answer) trigger;
        new AnswerMail(triggeredUser, event, answer).sendAll();
    }

}
