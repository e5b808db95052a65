/*
 * Looks up the type of an event stored with state NONE at exactly the given millisecond time,
 * returning null when no such event exists.
 */
package com.zensario.base.tool.event;

import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.sql.Timestamp;

/**
 * Retrieve EventType from given timestamp
 */
public final class EventTypeLookup {

    public static EventType findTypeAt(long time) {
        Event event = ModelQueries.findOne(Event.class, condition -> {
            condition.addEqual("R_STATE", EventState.NONE);
            condition.addEqual("R_EVENT_TIME", new Timestamp(time));
        }, OrderBy.asc("R_EVENT_TIME"));
        if (event == null) {
            return null;
        }
        return event.getType();
    }
}
