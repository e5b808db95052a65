package com.zensario.time;

/**
 * Define a timeline granularity.
 */
public enum TimelineType {

    /**
     * DAY groups events by calendar date; TIME labels each event within a day.
     */
    DAY
    ,TIME

}
