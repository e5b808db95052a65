/*
 * Ordered list of diff items kept in parse order and accessed by index.
 */
package com.zensario.base.tool.diff;

import java.util.ArrayList;
import java.util.List;

final class ItemList {

    private final List<DiffItem> items = new ArrayList<DiffItem>();

    final int size() {
        return items.size();
    }

    /**
     * An index past the end throws, as ArrayList does.
     */
    final DiffItem get(int p) {
        return items.get(p);
    }

    final void add(DiffItem item) {
        items.add(item);
    }

}
