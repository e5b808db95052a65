package com.zensario.pdf.component.index;

import com.zensario.book.index.IndexTarget;
import com.zensario.pdf.syntax.interactive.Destination;

/**
 * This class encapsulates the target of a reference in a document index. The destination contains all of
 * the information needed to link from the index to the referent text in the document.
 */
public final class InteractiveIndexEntry extends IndexTarget {

    private final Destination entry;

    public InteractiveIndexEntry(final Destination entry) {
        this.entry = entry;
    }

    @Override
    public final String getKey() {
        // Commas are stripped from the page reference for the key, so "1,024" gives "1024".
        return entry.getPageRef().replace(",", "");
    }

    @Override
    public final String getText() {
        return entry.toHtmlLink(entry.getPageRef());
    }

    @Override
    public final String format(final String label) {
        return entry.toHtmlLink(label);
    }

    @Override
    public final boolean isSameAs(final IndexTarget o) {
        // A null destination never matches, not even another null one.
        if (entry == null) {
            return false;
        }

        // Targets match when they are on the same page, so two references on one page count as the
        // same.
        if (o instanceof final InteractiveIndexEntry that) {
            return this.entry.samePageAs(that.entry);
        }

        return false;
    }
}
