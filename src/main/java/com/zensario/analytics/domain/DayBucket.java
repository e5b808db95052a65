/*
 * Holds a day and its edit count, incremented by BookEditSummary.record.
 */
package com.zensario.analytics.domain;

import com.zensario.util.MfDate;

final class DayBucket {
    final MfDate date;
    long count;

    DayBucket(final MfDate date) {
        this.date = date;
    }

    final void increment() {
        count++;
    }
}
