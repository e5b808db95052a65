/*
 * Bundles a model with the event type it raised, so queued work can be grouped by the model's ID
 * and later handed to whichever dispatcher is registered for that type. The ID, the
 * create/update/delete checks and the JSON output all read straight from these two fields.
 */
package com.zensario.base.tool.event;

import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;
import com.zensario.model.Model;

/**
 * Wrapper that pairs a {@link Model} (the event-triggering document) with its
 * {@link EventType} and is the unit of work processed by {@link EventRegistry}
 * and {@link EventGrouper}.
 */
public final class EventEnvelope implements JsonSerializable {

    private final Model model;

    private final EventType eventType;

    public EventEnvelope(Model model, EventType eventType) {
        this.model = model;
        this.eventType = eventType;
    }

    /**
     * Looks up the dispatcher for this type at call time; when none is registered, the envelope is
     * skipped without error.
     */
    public final void dispatch() {
        EventDispatcher dispatcher = EventRegistry.handlerFor(eventType);
        if (dispatcher != null) dispatcher.dispatch(model);
    }

    public final EventType getEventType() {
        return this.eventType;
    }

    /**
     * Reads the model's ID, so the model must be non-null; this is the key EventGrouper batches
     * by.
     */
    public final String getId() {
        return this.model.getId();
    }

    public final boolean isCreate() {
        return this.eventType.isCreate();
    }

    public final boolean isUpdate() {
        return this.eventType.isUpdate();
    }

    public final boolean isDelete() {
        return this.eventType.isDelete();
    }

    @Override
    public final JsonObject toJson(JsonMode mode) {
        return JsonConverter.buildObject(object -> {
            object.putString("id", this.model.getId());
            object.putString("event", this.toString());
            object.putEnum("type", this.eventType);
            object.putString("description", String.format("%s(%s)", this.model.getId(), this.model.getClass().getName()));
        });
    }

}
