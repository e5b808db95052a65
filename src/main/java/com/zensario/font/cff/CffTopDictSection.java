/*
 * Wraps the source Top DICT INDEX. setOperandOffset rewrites the first operand of a named operator
 * in the INDEX's first dict, ignoring operators that dict lacks. size is the INDEX's byte span in
 * the source font. writeTo re-encodes it through IndexWriter.
 */
package com.zensario.font.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class CffTopDictSection {

  private final CffIndex topDict;

  CffTopDictSection(CffIndex topDict) {
    this.topDict = topDict;
  }

  final void setOperandOffset(String operator, int subsetOffset) {
    Dict entry = topDict.getCachedEntry(0).findEntry(operator);
    if (entry != null) {
      entry.setFirstOperand(subsetOffset);
    }
  }

  final void writeTo(ByteArrayOutputStream output) throws IOException {
    new IndexWriter().writeSubsetIndex(topDict, output);
  }

  final int size() {
    return (int) (topDict.getEndOffset() - topDict.getStartOffset());
  }

}
