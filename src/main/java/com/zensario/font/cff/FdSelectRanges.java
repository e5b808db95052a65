/*
 * Holds format 3 FDSelect data: the ranges in file order plus the sentinel value read after them.
 */
package com.zensario.font.cff;

import java.util.ArrayList;
import java.util.List;

final class FdSelectRanges extends FdSelectFormat {

    final List<FdSelectRange> ranges = new ArrayList<>();
    int sentinel;

    private FdSelectRanges() {
        super((byte) 0);
    }

    FdSelectRanges(byte unused) {
        this();
    }
}
