/*
 * Maps message keys for relative ages ("one minute ago" through "thirty days ago", then older) to
 * absolute time cutoffs. A fixed table of ages is built once; each computeLabels call turns those
 * ages into cutoffs measured back from the current time.
 */
package com.zensario.base.tool.timeline;

import com.zensario.util.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class TimeLabels {

    /**
     * Insertion order runs from the youngest age to the oldest, with 0 last. TimelineBuilder walks
     * the keys in this order, so the order must stay the same.
     */
    private static final Map<Long, String> labelsByAge;

    static {
        labelsByAge = new LinkedHashMap<>();
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES), "label.time_one_minute_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES), "label.time_ten_minute_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES), "label.time_thirty_minute_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS), "label.time_one_hour_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(5, TimeUnit.HOURS), "label.time_five_hour_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(8, TimeUnit.HOURS), "label.time_eight_hour_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS), "label.time_one_day_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS), "label.time_three_day_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS), "label.time_seven_day_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(14, TimeUnit.DAYS), "label.time_fourteen_day_ago");
        labelsByAge.put(TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS), "label.time_thirty_day_ago");
        // The catch-all key 0 is kept as is rather than subtracted from now, so as a cutoff it
        // takes any non-negative time.
        labelsByAge.put(0L, "label.time_olders");
    }

    /**
     * For example, with now = 1,000,000,000 ms, the one-minute entry gets the key 999,940,000 and
     * the ten-minute entry gets 999,400,000.
     */
    protected static Map<Long, String> computeLabels() {
        Map<Long, String> labels = new LinkedHashMap<>();
        // all times labelled
        final Set<Long> times = labelsByAge.keySet();
        final Long now = AppUtils.currentTimestamp().getTime();
        for (final Long age : times) {
            if (age.equals(0L)) {
                labels.put(age, labelsByAge.get(age));
            } else {
                labels.put(now - age, labelsByAge.get(age));
            }
        }
        return labels;
    }
}
