/*
 * Stored event about a subject id. publish builds the event, sets its type and R_SUBJECT, lets the
 * caller add attributes or JSON content, and saves it. toJson returns a fixed shape with id, type,
 * subject, creator, creation time and content.
 */
package com.zensario.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.task.domain.Task;

import java.util.function.Consumer;

public class DomainEvent extends Model {
    public static void publish(Task task, EventType type, Consumer<DomainEvent> attributes) {
        publish(task.getId(), type, attributes);
    }

    public static void publish(String subject, EventType type, Consumer<DomainEvent> attributes) {
        DomainEvent e = new DomainEvent();
        e.type = type;
        e.setAttribute("R_SUBJECT", subject);
        // The callback runs before save, so attributes it sets are part of the saved record.
        attributes.accept(e);
        e.save();
    }

    private EventType type;
    private JsonObject json;

    public final void setJson(JsonObject json) {
        this.json = json;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject data = new JsonObject();
        data.putString("id", this.getId());
        data.putEnum("type", type);
        data.putString("subject", this.getStringAttribute("R_SUBJECT"));
        data.putString("user", this.getCreator());
        data.putLong("time", this.getCreateTimeInMillis());
        // A missing payload becomes an empty object, so "content" is always an object.
        data.putValue("content", json == null ? new JsonObject() : json);
        return data;
    }
}
