/*
 * Groups Timestamped items into labelled spans of relative age for display as a timeline. The
 * constructor sorts the items newest first. buildSections then walks the cutoffs from TimeLabels
 * in descending order and counts consecutive items per cutoff. If the newest item is a
 * RevisionInfo, the section is also given a text label built from it.
 */
package com.zensario.base.tool.timeline;

import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.event.EventTypeLookup;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.model.RevisionInfo;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Build timeline sections based on history objects
 */
public final class TimelineBuilder<T extends Timestamped> {

    /**
     * Ordered list of histories
     */
    private final List<T> items;

    /**
     * Initialize a builder with given models, they will be ordered by edit time, newest first
     */
    public TimelineBuilder(final List<T> items) {
        // The caller's list is sorted in place and kept, not copied.
        this.items = items;
        this.items.sort(new ReverseTimeComparator());
    }

    public final TimelineSection buildSections() {
        List<RevisionSpan> spans = new ArrayList<>();
        int offset = 0;

        // Cutoffs are recomputed on every call, relative to the current time.
        Map<Long, String> labels = TimeLabels.computeLabels();

        // all times labelled
        final Set<Long> times = labels.keySet();
        // ordered items
        for (Long age : times) {
            // Once every item is assigned, the remaining cutoffs are skipped.
            if (items.size() == offset) {
                break;
            }
            int count = 0;
            Timestamped timestamp;
            for (int i = offset; i < items.size(); i++) {
                timestamp = items.get(i);
                // Items go newest first and cutoffs descend, so each item lands in the first
                // cutoff it reaches. An item edited five minutes ago fails the one-minute cutoff,
                // which counts 0, and is counted under ten minutes.
                if (timestamp.getEditedTimeInMills() >= age) {
                    count++;
                    offset = i + 1;
                } else {
                    // offset now points to next section marker
                    break;
                }
            }
            // Cutoffs that match no items produce no span.
            if (count > 0) {
                spans.add(new RevisionSpan(age, count, labels.get(age)));
            }
        }

        TimelineSection section = new TimelineSection(spans);

        // The label comes from the newest item only, and only when that item is a RevisionInfo.
        if (!spans.isEmpty()) {
            Timestamped val = items.get(0);
            if (val instanceof RevisionInfo) {
                RevisionInfo log = (RevisionInfo) val;
                long time = log.getEditedTimeInMills();

                StringBuilder sb = new StringBuilder();
                sb.append(I18n.translate(log.getTypeLabel()));
                sb.append(",");
                sb.append(" ");
                sb.append(AppUtils.getDateHourMinuteSecondFormat().format(new Date(time)));
                sb.append(",");
                sb.append(" ");
                sb.append(log.getUser());

                // add the type of the event at that time
                EventType type = EventTypeLookup.findTypeAt(time);
                if (type != null) {
                    sb.append("<span>").append(type).append("</span>");
                }
                section.setLabel(sb.toString());
            }
        }

        return section;
    }
}
