/*
 * Evicts the cached Hyphenator for the pattern's locale so the registry rebuilds it from the
 * stored data.
 */
package com.zensario.pdf.hyphenation;

import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class HyphenationPatternBeforePersist implements ModelAction {

  @Override
  public final <M extends Model> void apply(M t) {
    HyphenationPattern pattern = (HyphenationPattern) t;
    HyphenatorRegistry.evict(pattern.getLocale());
  }
}
