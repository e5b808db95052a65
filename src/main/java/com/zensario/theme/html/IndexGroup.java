/*
 * A lettered group of sample index entries; addEntry appends a new entry and returns it, so its
 * subentries can be added by chaining addChildren.
 */
package com.zensario.theme.html;

import java.util.ArrayList;
import java.util.List;

final class IndexGroup {

    final String title;
    final List<IndexEntry> entries = new ArrayList<>();

    IndexGroup(final String title) {
        this.title = title;
    }

    final IndexEntry addEntry(final String text) {
        IndexEntry entry = new IndexEntry(text);
        entries.add(entry);
        return entry;
    }
}
