/*
 * Builds a day-by-day timeline from events in arrival order. Each event joins the current day
 * group when its calendar day matches. Otherwise a new day group is created and becomes current.
 * Groups sit in a LinkedHashMap keyed by day, so the JSON array lists days in first-insertion
 * order. Adding a day key that is already present replaces that group but keeps its original
 * position in the map.
 */
package com.zensario.time;

import com.zensario.json.JsonArray;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;

/**
 * Create a sequential timeline.
 */
public final class TimelineBuilder {

    private final TimelineType type = TimelineType.DAY;
    private final LinkedHashMap<TimelineKey, TimelineGroup> groups = new LinkedHashMap<>();
    private TimelineGroup current;

    public final TimelineGroup addDay(LocalDateTime time) {
        TimelineGroup newDay = new TimelineGroup(new TimelineKey(time, type));
        groups.put(newDay.getKey(), newDay);
        current = newDay;
        return newDay;
    }

    public final TimelineEvent addEvent(LocalDateTime time, TextFragment text) {
        // Only the current group is compared, so returning to an earlier day after a different day
        // starts a fresh group for it.
        if (current != null && new TimelineKey(time, TimelineType.DAY).equals(current.getKey())) {
            return current.addEvent(time, text);
        } else {
            return addDay(time).addEvent(time, text);
        }
    }

    public final boolean isNewDay(LocalDateTime time) {
        // True before any day exists, or when the time falls on a different day than the current
        // group; earlier groups are not consulted.
        if (current == null) {
            return true;
        } else {
            if (!current.getKey().equals(new TimelineKey(time, TimelineType.DAY))) {
                return true;
            }
        }
        return false;
    }

    public final JsonArray toJsonArray() {
        JsonArray result = new JsonArray();
        groups.values().forEach(group -> result.addValue(group.toJsonObject()));
        return result;
    }

}
