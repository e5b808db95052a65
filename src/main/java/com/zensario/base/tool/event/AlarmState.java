package com.zensario.base.tool.event;

/**
 * Lifecycle state of an alarm record.
 */
public enum AlarmState {

    /** Alarm is waiting to fire at its scheduled time. */
    SCHEDULED,

    /** Alarm has been triggered. */
    FIRED,

    /**
     * Not set or queried by the scheduler.
     */
    ELAPSED

}
