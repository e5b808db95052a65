/*
 * Dispatches answer-creation events; the shared answer base class supplies all the behaviour.
 */
package com.zensario.task.domain.event;

import com.zensario.base.tool.event.EventType;

public final class AnswerCreateEvent extends AnswerEvent {

    public AnswerCreateEvent() { super(EventType.ANSWER_CREATE); }

}
