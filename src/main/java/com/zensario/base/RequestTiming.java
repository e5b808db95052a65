/*
 * Immutable pair of a servlet path and its elapsed time in milliseconds, as recorded by
 * PerformanceFilter.
 */
package com.zensario.base;

public final class RequestTiming {
    public final String path;
    public final long elapsedMillis;

    public RequestTiming(String path, long elapsedMillis) {
        this.path = path;
        this.elapsedMillis = elapsedMillis;
    }
}
