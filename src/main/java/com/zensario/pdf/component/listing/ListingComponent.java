package com.zensario.pdf.component.listing;

import com.zensario.pdf.component.toc.TableOfContents;

/**
 * A listing of document entries (contents, figures, tables, code) built by a subclass: its
 * {@link #build()} adds the entries that the table of contents lays out and links.
 */
public abstract class ListingComponent extends TableOfContents {

    protected ListingComponent(boolean compact) {
        super(compact);
    }

    /** Adds the entries of the listing. */
    protected abstract void build();

    /**
     * Final, so every listing fills the table of contents through build() alone and subclasses
     * cannot replace this step.
     */
    @Override
    protected final void populate() {
        build();
    }
}
