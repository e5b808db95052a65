/*
 * Caches one Hyphenator per locale string, built from the HyphenationPattern record's TeX file and
 * exception list. If no record or file exists, a lazily created default Hyphenator is used.
 * Fallbacks are cached as well, so a later change to a record only takes effect after evict
 * removes the entry.
 */
package com.zensario.pdf.hyphenation;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HyphenatorRegistry {

  private static final Map<String, Hyphenator> cache = new HashMap<>();
  private static Hyphenator defaultHyphenator;

  public static Hyphenator get(Locale l) {
    // A null locale, "ko", "ja" and any "zh" variant (such as "zh_TW") all resolve to "en_US".
    String patternLocale = l == null ? "en_US" : l.toString();
    // these locales fall back to en_US
    if (patternLocale.equals("ko") || patternLocale.equals("ja") || patternLocale.startsWith("zh")) {
      patternLocale = "en_US";
    }
    Hyphenator h = cache.get(patternLocale);
    if (h == null) {
      HyphenationPattern pattern = HyphenationPattern.findByLocale(patternLocale);
      if (pattern == null) {
        h = null;
      }
      else {
        File tex = pattern.getFile();
        if (tex == null || !tex.exists()) {
          h = null;
        }
        else {
          h = new Hyphenator(tex);
          List<String> exceptions = pattern.getExceptionList();
          for (String exc : exceptions) {
            h.addException(exc);
          }
        }
      }
      // A missing record, or a record whose file is absent, shares the single default Hyphenator
      // built from the bundled resource.
      if (h == null) {
        if (defaultHyphenator == null) {
          defaultHyphenator = new Hyphenator();
        }
        h = defaultHyphenator;
      }
      cache.put(patternLocale, h);
    }
    return h;
  }

  public static void evict(Locale l) {
    // Removes only the entry keyed by this exact locale string.
    cache.remove(l.toString());
  }
}
