/*
 * Reports an edited Answer only when its stored description differs from the loaded DESCRIPTION
 * value; it then dispatches ANSWER_UPDATE to listeners, publishes a task domain event with the
 * answer id and rendered description, and notifies ChannelSearchCache with UPDATE.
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
 * After updating answer object.
 * 1) Dispatch answer.update event for event-listeners.
 * 2) Publish domain event for the task.
 * 3) Mark channel search cache for updates.
 */
public class AnswerAfterUpdate implements ModelAction
{
    @Override
    public final <M extends Model> void apply(M model)
    {
        Answer answer = (Answer) model;
        // A change to the type or the JSON metadata alone does not pass this check, so no events
        // fire for it.
        if (answer.isChanged())
        {
            EventRegistry.dispatch(model, EventType.ANSWER_UPDATE);
            String taskId = answer.getStringAttribute("R_TASK_ID");
            // Event content
            DomainEvent.publish(taskId, EventType.ANSWER_UPDATE, event -> {
                event.setJson(JsonConverter.buildObject(json -> {
                    json.putString("answerId", answer.getId());
                    json.putString("description", answer.getDescription());
                }));
            });
            ChannelSearchCache.INSTANCE.onAnswerEvent(answer, ModelEventType.UPDATE);
        }
    }
}
