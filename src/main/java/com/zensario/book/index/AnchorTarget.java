package com.zensario.book.index;

/**
 * Points at a single anchor location for an {@link IndexEntry}.
 */
public final class AnchorTarget extends IndexTarget {

    private final String anchor;

    public AnchorTarget(String href) {
        this.anchor = href;
    }

    public final String getAnchor() {
        return anchor;
    }

    @Override
    public final String getText() {
        // Every anchor shows the same bullet, so the link itself carries the location.
        return "<a href=\"" + anchor + "\">•</a>";
    }
}
