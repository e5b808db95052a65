/*
 * Reacts to a new Answer in three steps: it dispatches ANSWER_CREATE to registered listeners,
 * publishes a domain event on its task carrying the answer id and rendered description, and then
 * notifies ChannelSearchCache with CREATE.
 */
package com.zensario.task.domain;

import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.domain.DomainEvent;
import com.zensario.json.JsonConverter;
import com.zensario.model.Model;
import com.zensario.model.ModelEventType;
import com.zensario.model.annotation.ModelAction;
import com.zensario.search.index.ChannelSearchCache;

/**
 * After creating answer object.
 * 1) Dispatch answer.create event for event-listeners.
 * 2) Publish domain event for the task.
 * 3) Mark channel search cache for updates.
 */
public class AnswerAfterCreate implements ModelAction
{
    @Override
    public final <M extends Model> void apply(M model)
    {
        EventRegistry.dispatch(model, EventType.ANSWER_CREATE);
        Answer answer = (Answer) model;
        // The task id is read straight from the attribute, so no Task is loaded to publish the
        // event.
        String taskId = answer.getStringAttribute("R_TASK_ID");
        DomainEvent.publish(taskId, EventType.ANSWER_CREATE, event -> {
            event.setJson(JsonConverter.buildObject(json -> {
                json.putString("answerId", answer.getId());
                json.putString("description", answer.getDescription());
            }));
        });
        ChannelSearchCache.INSTANCE.onAnswerEvent(answer, ModelEventType.CREATE);
    }
}
