/*
 * Counts finished steps against a total and reports an integer percent. The counter is atomic, so
 * several threads can advance it, and runTracked counts a step whether the runnable returns or
 * throws.
 */
package com.zensario.work;

import com.zensario.base.ThrowingRunnable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple thread-safe progress tracker.
 */
public final class ProgressTracker {
    private int total;
    private final AtomicInteger done = new AtomicInteger();

    public ProgressTracker(int total) {
        this.total = total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    /**
     * Gets percent.
     *
     * @return percent (0..100)
     */
    public final int getPercent() {
        if (total == 0) {
            return 0;
        }
        // Integer division truncates, for example 2 of 3 gives 66.
        return 100 * done.get() / total;
    }

    public final void increment() {
        done.incrementAndGet();
    }

    public final void add(int n) {
        done.addAndGet(n);
    }

    public final void runTracked(final ThrowingRunnable runnable) {
        try {
            runnable.run();
        } finally {
            increment();
        }
    }

}
