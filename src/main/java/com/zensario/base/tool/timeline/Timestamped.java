/*
 * Supplies the edit time in milliseconds that is used for timeline sorting and bucketing.
 */
package com.zensario.base.tool.timeline;

public interface Timestamped {

    long getEditedTimeInMills();
}
