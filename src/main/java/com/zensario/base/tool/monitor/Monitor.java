/*
 * Tracks overlapping begin/end events for one resource and turns them into per-type series of
 * five-minute samples, restorable from and written to JSON. begin and end move the live counters;
 * collect appends one sample per series and zeroes the counters; reset, which subclasses override,
 * decides which series exist.
 */
package com.zensario.base.tool.monitor;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class Monitor {
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicInteger maxActive = new AtomicInteger();
    private final AtomicInteger total = new AtomicInteger();
    private final Map<ValueType, Value> values = new HashMap<>();

    Monitor(int collectedCount, JsonObject json) {
        // Calling the overridable reset first means a subclass's override picks which series get
        // prefilled below.
        reset();
        values.forEach((type, value) -> {
            JsonArray array;

            // With no saved JSON, or no array for this type, the first collectedCount samples are
            // zeros.
            if ((array = json == null ? null : json.getArray(type.toString())) == null) {
                for (int i = 0; i < collectedCount; i++) {
                    value.add(0);
                }
                return;
            }

            List<JsonValue> items;
            // Only an array of exactly 288 entries, one per five-minute slot of a day, is read;
            // any other length falls back to zeros.
            if ((items = array.getItems()).size() != 288) {
                for (int i = 0; i < collectedCount; i++) {
                    value.add(0);
                }
                return;
            }

            for (int i = 0; i < collectedCount; i++) {
                // Entries are parsed from their string form, so a non-integer entry throws out of
                // the constructor.
                value.add(Integer.parseInt(items.get(i).toString()));
            }
        });
    }

    final void begin() {
        int currentActive = active.incrementAndGet();
        // Raises the peak to the count this call saw without overwriting a higher peak set by a
        // concurrent call.
        maxActive.updateAndGet((value) -> Math.max(currentActive, value));
        total.incrementAndGet();
    }

    final void end() {
        active.decrementAndGet();
    }

    void collect() {
        // getAndSet(0) reads and clears in one step, so each sample covers only events since the
        // previous collect.
        getValue(ValueType.ACTIVE_MAX_5MIN).add(maxActive.getAndSet(0));
        getValue(ValueType.TOTAL_5MIN).add(total.getAndSet(0));
    }

    void reset() {
        clearValues();
        putValue(ValueType.TOTAL_5MIN);
        putValue(ValueType.ACTIVE_MAX_5MIN);
    }

    final Value getValue(ValueType type) {
        return values.get(type);
    }

    final void clearValues() {
        values.clear();
    }

    final void putValue(ValueType type) {
        values.put(type, new Value());
    }

    final JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach((type, value) -> json.putValue(type.toString(), value.toJsonArray()));
        return json;
    }
}
