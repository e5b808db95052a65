/*
 * Dispatches answer-deletion events; the shared answer base class supplies all the behaviour.
 */
package com.zensario.task.domain.event;

import com.zensario.base.tool.event.EventType;

public final class AnswerDeleteEvent extends AnswerEvent {

    public AnswerDeleteEvent() { super(EventType.ANSWER_DELETE); }

}
