/*
 * A node of sample index data holding an entry text and its subentries; addChildren appends leaf
 * entries in argument order and returns the parent, so calls can be chained.
 */
package com.zensario.theme.html;

import java.util.ArrayList;
import java.util.List;

final class IndexEntry {

    final String text;
    final List<IndexEntry> children = new ArrayList<>();

    IndexEntry(final String text) {
        this.text = text;
    }

    final IndexEntry addChildren(final String... texts) {
        for (String text : texts) {
            children.add(new IndexEntry(text));
        }
        return this;
    }
}
