/*
 * Orders TermEntry objects by name, ignoring case; GlossaryCache.getEntries uses it to sort its
 * result.
 */
package com.zensario.book.glossary;

import java.util.Comparator;

public final class TermEntryComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        TermEntry entry1 = (TermEntry) o1;
        TermEntry entry2 = (TermEntry) o2;
        return entry1.getName().compareToIgnoreCase(entry2.getName());
    }

}
