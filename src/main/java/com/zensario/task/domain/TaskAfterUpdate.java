/*
 * Reacts to a task only when isChanged reports a difference in title or description. It then
 * dispatches TASK_UPDATE, publishes a domain event with the new title and the rendered
 * description, and refreshes the channel search cache.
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

public class TaskAfterUpdate implements ModelAction{
  @Override
  public final <M extends Model> void apply(M model){
    Task task=(Task)model;
    // Saves that change only other fields, such as the answer count, produce no events.
    if(task.isChanged()){
      EventRegistry.dispatch(model,EventType.TASK_UPDATE);
      DomainEvent.publish(task,EventType.TASK_UPDATE,event->{
        event.setJson(JsonConverter.buildObject(json->{
          json.putString("title",task.getTitle());
          json.putString("description",task.getDescription());
        }));
      });
      ChannelSearchCache.INSTANCE.onTaskEvent((Task)model,ModelEventType.UPDATE);
    }
  }
}
