package com.zensario.base.tool.format;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.util.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Utility class for converting a timestamp into a relative-time label
 * (e.g. "3 hours ago").
 *
 * <p>Labels are resolved via i18n label keys ("label.second_ago" /
 * "label.minute_ago" / "label.hour_ago" / "label.day_ago" / "label.day_hour_ago").
 */
public final class RelativeTime {

    /**
     * Converts the given timestamp into a localized relative-time label.
     *
     * <p>Up to 1 minute: seconds (at least 1); up to 1 hour: minutes; up to 1 day: hours;
     * up to 3 days: days and hours; up to 30 days: days; older times are formatted as a date.
     *
     * @param time the time in epoch milliseconds
     * @return the localized relative-time string
     */
    public static String formatAgo(long time) {
        // The reference point is the request start time, not the clock, so every label within one
        // request is measured from the same instant.
        long now = RequestContext.getStartTime();
        long diff = now - time;

        // Boundaries are inclusive: exactly 60000 ms still counts as seconds, giving "60" seconds
        // rather than "1" minute.
        if (diff <= TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)) {
            long sec = TimeUnit.MILLISECONDS.toSeconds(diff);
            // A diff under 1000 ms truncates to 0 seconds; it is raised to 1 so the label never
            // reads "0 seconds ago". A future time (negative diff) also lands here.
            if (sec == 0) sec++;
            return I18n.translateWithArgs("label.second_ago", sec);
        }
        else if (diff <= TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)) {
            long min = TimeUnit.MILLISECONDS.toMinutes(diff);
            return I18n.translateWithArgs("label.minute_ago", min);
        }
        else if (diff <= TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)) {
            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            return I18n.translateWithArgs("label.hour_ago", hours);
        }
        else if (diff <= TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS)) {
            // Example: 50 hours gives days = 2 and remainHours = 2, using the day-and-hour key;
            // exactly 48 hours uses the day-only key.
            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            long days = hours / 24, remainHours = hours % 24;
            return remainHours == 0
                    ? I18n.translateWithArgs("label.day_ago", days)
                    : I18n.translateWithArgs("label.day_hour_ago", days, remainHours);
        } else if (diff <= TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)) {
            long remainDays = TimeUnit.MILLISECONDS.toDays(diff);
            return I18n.translateWithArgs("label.day_ago", remainDays);
        } else {
            // Past 30 days the label is an absolute format of the original time instead of a
            // relative one.
            return AppUtils.formatDateTime(time);
        }
    }
}
