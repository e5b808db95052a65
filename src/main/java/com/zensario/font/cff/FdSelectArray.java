/*
 * Holds format 0 FDSelect data: one font DICT number per glyph, indexed by glyph.
 */
package com.zensario.font.cff;

import java.util.ArrayList;
import java.util.List;

final class FdSelectArray extends FdSelectFormat {

    final List<Integer> values = new ArrayList<>();

    private FdSelectArray() {
        super((byte) 0);
    }

    FdSelectArray(byte unused) {
        this();
    }
}
