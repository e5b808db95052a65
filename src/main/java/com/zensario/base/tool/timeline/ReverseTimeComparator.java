/*
 * Orders Timestamped objects by edit time, newest first, by negating the Long comparison; other
 * argument types throw ClassCastException.
 */
package com.zensario.base.tool.timeline;

import java.util.Comparator;

public final class ReverseTimeComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        Timestamped l = (Timestamped) o1;
        Timestamped r = (Timestamped) o2;
        final Long left = l.getEditedTimeInMills();
        return -left.compareTo(r.getEditedTimeInMills());
    }
}
