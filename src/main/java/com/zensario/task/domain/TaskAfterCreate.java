/*
 * Runs after a task is inserted. It dispatches TASK_CREATE through EventRegistry, publishes a
 * domain event carrying the title, the rendered description and the channel id and name, and
 * refreshes the channel search cache.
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

public class TaskAfterCreate implements ModelAction{
  @Override
  public final <M extends Model> void apply(M model){
    Task task=(Task)model;
    // The task must already have a channel, because its id and name are read inside the event
    // builder.
    Channel channel=task.getChannel();
    EventRegistry.dispatch(model,EventType.TASK_CREATE);
    DomainEvent.publish(task,EventType.TASK_CREATE,event->{
      event.setJson(JsonConverter.buildObject(json->{
        json.putString("title",task.getTitle());
        json.putString("description",task.getDescription());
        json.putObject("channel",channelObj->{
          channelObj.putString("id",channel.getId());
          channelObj.putString("name",channel.getName());
        });
      }));
    });
    ChannelSearchCache.INSTANCE.onTaskEvent((Task)model,ModelEventType.CREATE);
  }
}
