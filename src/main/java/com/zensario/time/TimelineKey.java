/*
 * Reduces a LocalDateTime to text at DAY or TIME granularity and uses that text alone for
 * equality, hashing and display. This lets the key index maps of timeline groups.
 */
package com.zensario.time;

import java.time.LocalDateTime;

/**
 * An immutable key that identifies a unique time value.
 */
public final class TimelineKey {

    private String value;

    TimelineKey(LocalDateTime time, TimelineType type) {
        switch (type) {

            case DAY:
                // Month and day are zero-padded to two digits while the year is printed unpadded;
                // the time of day is dropped.
                value = String.format("%d-%02d-%02d"
                        ,time.getYear()
                        ,time.getMonth().getValue()
                        ,time.getDayOfMonth()
                );
                break;

            case TIME:
                // Hour on the 24-hour clock and minute, both zero-padded; for example, hour 9
                // minute 5 gives 09:05, and the date and seconds are ignored.
                value = String.format("%02d:%02d"
                        ,time.getHour()
                        ,time.getMinute()
                );
                break;

            default:

                //
                // Can't happen
                //

        }
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof TimelineKey) {
            return value.equals(((TimelineKey) object).value);
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        return value;
    }

}
