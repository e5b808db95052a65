/*
 * A child entry added last by getSortedChildren; its name renders as a see-also line, and a
 * formatted name that starts with an underscore selects the "See also under" form.
 */
package com.zensario.book.index;

final class SeeAlsoEntry extends IndexEntry {
    SeeAlsoEntry(String name) {
        super(name);
    }

    @Override
    public final String formatName() {
        String s = super.formatName();
        if (s.startsWith("_")) {
            return "<i>See also under</i> " + s.substring(1);
        } else {
            return "<i>See also</i> " + s;
        }
    }

    @Override
    public final String formatLocations() {
        return null;
    }
}
