/*
 * Holds one timeline entry, a time-of-day key plus its text fragment, and renders them as a JSON
 * object with key and message strings.
 */
package com.zensario.time;

import com.zensario.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class TimelineEvent {

    private final TimelineKey key;
    private final TextFragment message;
    private final Map<String, String> attributes = new HashMap<>();

    /**
     * Package-private: TimelineGroup creates events and passes a TIME-granularity key.
     */
    TimelineEvent(TimelineKey key, TextFragment message) {
        this.key = key;
        this.message = message;
    }

    public final void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    final JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.putString("key", key.toString());
        json.putString("message", message.toString());
        return json;
    }

}
