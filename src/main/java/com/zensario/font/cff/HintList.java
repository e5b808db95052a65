/*
 * Collects offset and size pairs in the order added; nothing in this class reads them back.
 */
package com.zensario.font.cff;

import java.util.ArrayList;
import java.util.List;

public final class HintList {

    private final List<OffsetSize> pairs = new ArrayList<>();

    public final void addPair(int offset, int size) {
        pairs.add(new OffsetSize(offset, size));
    }
}
