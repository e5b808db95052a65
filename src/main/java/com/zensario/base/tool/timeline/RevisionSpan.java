package com.zensario.base.tool.timeline;

/**
 * One span of a timeline: the items edited at or after a boundary time and before the previous
 * (newer) boundary, with their count and the boundary's label, e.g. "10 minutes ago".
 */
public final class RevisionSpan {

    private final long startTime;
    private final int count;
    private final String name;

    /**
     * Nothing is checked: startTime and count are kept as given, and name may be null.
     */
    public RevisionSpan(final long startTime, final int count, final String name) {
        this.startTime = startTime;
        this.count = count;
        this.name = name;
    }

    /** The boundary time in millis: the span holds items edited at or after it. */
    public final long getStartTime() {
        return startTime;
    }

    public final int getCount() {
        return count;
    }

    /** The label of the boundary. */
    public final String getName() {
        return name;
    }
}
