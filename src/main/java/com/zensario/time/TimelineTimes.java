/*
 * Converts a model's creation time, given in epoch milliseconds, to the local date and time in the
 * supplied zone for placement on a timeline.
 */
package com.zensario.time;

import com.zensario.model.Model;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public final class TimelineTimes {

    public static LocalDateTime fromModel(Model model, ZoneId zone) {
        return fromEpochMillis(model.getCreateTimeInMillis(), zone);
    }

    private static LocalDateTime fromEpochMillis(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDateTime();
    }

}
