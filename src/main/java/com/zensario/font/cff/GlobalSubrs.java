/*
 * Adds nothing to IndexedData; instances copy or measure their INDEX's raw bytes through it.
 */
package com.zensario.font.cff;

import com.zensario.util.RandomAccessStream;

final class GlobalSubrs extends IndexedData {

    GlobalSubrs(RandomAccessStream reader, CffIndex index) {
        super(reader, index);
    }
}
