/*
 * Notifies ChannelSearchCache that the answer's task changed, passing the task with UPDATE instead
 * of reporting the answer itself.
 */
package com.zensario.task.domain;

import com.zensario.model.Model;
import com.zensario.model.ModelEventType;
import com.zensario.model.annotation.ModelAction;
import com.zensario.search.index.ChannelSearchCache;

/**
 * After deleting answer object.
 * 1) Mark channel search cache for updates.
 */
public class AnswerAfterDelete implements ModelAction
{
    @Override
    public final <M extends Model> void apply(M model)
    {
        Answer answer = (Answer) model;
        ChannelSearchCache.INSTANCE.onTaskEvent(answer.getTask(), ModelEventType.UPDATE);
    }
}
