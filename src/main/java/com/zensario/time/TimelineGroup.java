/*
 * Collects the events of one day in append order. It serializes them as a JSON object with the day
 * key and, when there are events, a units array of event objects. Each event's key is built only
 * from the hour and minute of its time, so two events in the same minute carry the same key text.
 */
package com.zensario.time;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of events that span a time module (i.e. a particular day)
 */
public final class TimelineGroup {

    private final TimelineKey key;
    private final List<TimelineEvent> events = new ArrayList<>();

    TimelineGroup(TimelineKey key) {
        this.key = key;
    }

    public final TimelineKey getKey() {
        return key;
    }

    final TimelineEvent addEvent(LocalDateTime time, TextFragment text) {
        return appendEvent(new TimelineKey(time, TimelineType.TIME), text);
    }

    private TimelineEvent appendEvent(TimelineKey key, TextFragment message) {
        TimelineEvent event = new TimelineEvent(key, message);
        events.add(event);
        return event;
    }

    final JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.putString("key", key.toString());
        // An empty group emits only its key, with no units field at all.
        if (!events.isEmpty()) {
            json.putArray("units", array -> {
                for (TimelineEvent event : events) {
                    array.addValue(event.toJsonObject());
                }
            });
        }
        return json;
    }

}
