/*
 * Collects offset and length pairs in the order added; this class offers no way to read them back.
 */
package com.zensario.font.cff;

import java.util.ArrayList;
import java.util.List;

public final class CounterList {

    private final List<OffsetLength> pairs = new ArrayList<>();

    public final void addPair(int offset, int length) {
        pairs.add(new OffsetLength(offset, length));
    }
}
