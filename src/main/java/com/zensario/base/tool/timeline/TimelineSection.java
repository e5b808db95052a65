/*
 * Holds the spans produced by TimelineBuilder together with a label, which stays null until set.
 */
package com.zensario.base.tool.timeline;

import java.util.List;

/**
 * Range of timeline sections
 */
public class TimelineSection {

    private final List<RevisionSpan> sections;
    private String label;

    public TimelineSection(final List<RevisionSpan> sections) {
        this.sections = sections;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final List<RevisionSpan> getSections() {
        return sections;
    }

    /**
     * Grouped unless there are no spans or only one span holding one item; a single span with a
     * count of 2 is grouped.
     */
    public final boolean isGrouped() {
        if (sections.isEmpty()) {
            return false;
        }
        if (sections.size() == 1 && sections.get(0).getCount() == 1) {
            // a single span holding a single item
            return false;
        }
        return true;
    }

}
