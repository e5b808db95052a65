package com.zensario.book.index;

import org.apache.commons.lang3.StringUtils;

/**
 * Points at a contiguous range of locations for an {@link IndexEntry}, opened by an
 * entry ending in {@code (} and closed by one ending in {@code )}.
 */
final class IndexRangeTarget extends IndexTarget {

    private final IndexTarget start;
    private IndexTarget end;

    IndexRangeTarget(IndexTarget start) {
        this.start = start;
    }

    final void setEnd(IndexTarget target) {
        this.end = target;
    }

    final IndexTarget getStart() {
        return start;
    }

    @Override

    public final String getText() {
        // If they are the same then just treat it as a non-range
        if (end == null || start.isSameAs(end)) return start.getText();

        // For numeric keys of equal length, shorten the end key by the leading
        // digits it shares with the start key
        String start = this.start.getKey();
        String end = this.end.getKey();
        int endLen = start.length();
        // Shortening needs equal-length numeric keys of three or more digits, and no start that is
        // a multiple of 100.
        boolean isSimple = endLen > 2
                && endLen == end.length()
                && StringUtils.isNumeric(start)
                && (Integer.parseInt(start) % 100 != 0);
        if (isSimple) {
            int si = 0;
            int ei = start.length();

            // When the last two digits are 01-09 every shared digit is dropped,
            // otherwise at least the last two digits are kept
            int lastTerm = Integer.parseInt(start.substring(ei - 2));
            // Start "1203" to end "1209" prints "1203-9"; start "1245" to end "1278" keeps two
            // digits and prints "1245-78".
            if (lastTerm > 0 && lastTerm < 10) {
                while (si < ei && start.charAt(si) == end.charAt(si)) si++;
            } else {
                while (si < ei && si <= ei - 3 && start.charAt(si) == end.charAt(si)) si++;
            }

            end = end.substring(si);
        }

        // Both halves go through format; AnchorTarget leaves format at the base null, so such
        // ranges print "null-null".
        return this.start.format(start) + "-" + this.end.format(end);
    }
}
