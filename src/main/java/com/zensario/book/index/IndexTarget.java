package com.zensario.book.index;

/**
 * A location reference for an {@link IndexEntry} — the place in the book where an
 * indexed term appears.
 * <p>
 * Concrete subclasses supply the link markup and the human-readable text.
 */
public abstract class IndexTarget {

    /**
     * Returns the location token used for identity and range calculation.
     * The base implementation returns {@code null}.
     *
     * @return the location token, or {@code null}
     */
    public String getKey() {
        // Every base method returns null or false, so a target shown or compared must override the
        // methods it relies on.
        return null;
    }

    public String getText() {
        return null;
    }

    public String format(String key) {
        return null;
    }

    public boolean isSameAs(IndexTarget t) {
        // Base targets are never equal, so addLocation collapses duplicates only for subclasses
        // that override this.
        return false;
    }
}
