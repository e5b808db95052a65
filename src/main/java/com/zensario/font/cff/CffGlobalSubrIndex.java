/*
 * IndexedData over the global subroutine index; it adds no behaviour of its own.
 */
package com.zensario.font.cff;

import com.zensario.util.RandomAccessStream;

final class CffGlobalSubrIndex extends IndexedData {

  CffGlobalSubrIndex(RandomAccessStream reader, CffIndex index) {
    super(reader, index);
  }

}
