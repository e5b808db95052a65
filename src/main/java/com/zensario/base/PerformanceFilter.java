/*
 * Wraps the RouteHandler set through setDelegate, which must be set before the first request, and
 * records each path with its elapsed time even when the delegate throws. Requests to the
 * performance monitor itself are not recorded.
 */
package com.zensario.base;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Times the delegate and keeps the last 200 timings, newest first. Access to the list is
 * synchronized on the list itself.
 */
public final class PerformanceFilter extends RouteHandler {
    private RouteHandler delegate;
    private final List<RequestTiming> recentRequests = new ArrayList<>();

    @Override
    public final void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        // 소요 시간 체크
        long t1 = System.currentTimeMillis();
        try {
            delegate.doFilter(request, response, chain);
        } finally {
            String servletPath = request.getServletPath();
            // Keeps the monitor's own polling out of the list.
            if (!servletPath.startsWith("/r/performance_monitor")) {
                long elapsed = System.currentTimeMillis() - t1;

                synchronized (recentRequests) {
                    // Dropping index 199 before adding keeps at most 200 entries: a full list
                    // loses its oldest entry, then gains the newest at the front.
                    if (recentRequests.size() > 199) {
                        recentRequests.remove(199);
                    }

                    // This is the request as passed in, so wrappers created inside the delegate do
                    // not change the recorded path.
                    recentRequests.add(0, new RequestTiming(request.getServletPath(), elapsed));
                }
            }
        }
    }

    public final RouteHandler getDelegate() {
        return delegate;
    }

    public final void setDelegate(RouteHandler delegate) {
        this.delegate = delegate;
    }

    public final void clearRecentRequests() {
        synchronized (recentRequests) {
            recentRequests.clear();
        }
    }

    public final List<RequestTiming> getRecentRequests() {
        synchronized (recentRequests) {
            // A copy is returned so callers can read it without holding the lock.
            return new ArrayList<>(recentRequests);
        }
    }
}
