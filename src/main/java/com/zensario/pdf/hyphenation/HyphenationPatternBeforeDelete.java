/*
 * Deletes the pattern's TeX file and evicts that locale's cached Hyphenator from
 * HyphenatorRegistry.
 */
package com.zensario.pdf.hyphenation;

import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;
import com.zensario.util.FileOps;

public class HyphenationPatternBeforeDelete implements ModelAction {

  @Override
  public final <M extends Model> void apply(M t) {
    HyphenationPattern pattern = (HyphenationPattern) t;
    FileOps.deleteFile(pattern.getFile());
    HyphenatorRegistry.evict(pattern.getLocale());
  }
}
