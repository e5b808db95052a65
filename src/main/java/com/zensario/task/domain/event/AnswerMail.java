/*
 * Formats the mail sent for an answer create or delete event. The mail type comes from the event's
 * type. The subject is the event's title, so the event must already carry the title its dispatcher
 * set in prepareEvent.
 */
package com.zensario.task.domain.event;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventMailer;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.task.domain.Answer;

public final class AnswerMail extends EventMailer {

    private final Event event;
    private final Answer answer;

    private final EventHelper helper = new EventHelper();

    protected AnswerMail(User mailReceiver, Event event, Answer answer) {
        super(mailReceiver, event.getType().getMailType());
        this.event = event;
        this.answer = answer;
    }

    @Override
    protected final String buildSubject(User mailReceiver) {
        return this.event.getTitle();
    }

    @Override
    protected final String buildBody(User mailReceiver) {
        // The body is the title paragraph with a View link, then a separator, then the answer
        // description with image paths made absolute.
        XmlWriter xw = this.helper.answerBody(mailReceiver, event.getTitle(), answer);
        this.helper.appendSeparator(xw);
        this.helper.appendText(xw, EventHelper.absoluteImageUrls(answer.getDescription()));
        return xw.toString();
    }
}
