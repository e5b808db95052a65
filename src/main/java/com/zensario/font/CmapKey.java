/*
 * Turns a platform id, encoding id and language id into one shared instance per combination. of()
 * formats the three ids into a key such as "3_1_1042" and returns the instance cached under that
 * key, creating it on first use. supportsLocale checks the parsed platform and language against
 * the Korean locale.
 */
package com.zensario.font;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public final class CmapKey {

  /**
   * Interning map from formatted key to instance; it only grows, since no entry is ever removed.
   */
  private static final Map<String, CmapKey> CACHE = new HashMap<>();

  private final String key;
  private final Platform platform;
  private final int encodingId;
  private final int languageId;

  public static CmapKey of(int platformId, int encodingId, int languageId) {
    String key = String.format("%d_%d_%d", platformId, encodingId, languageId);
    return CACHE.computeIfAbsent(key, k -> new CmapKey(k, platformId, encodingId, languageId));
  }

  private CmapKey(String key, int platformId, int encodingId, int languageId) {
    this.key = key;
    platform = Platform.get(platformId);
    this.encodingId = encodingId;
    this.languageId = languageId;
  }

  /**
   * Only the Korean locale can match. A Microsoft record with language id 1042 matches on any OS;
   * on macOS a Macintosh record with language id 23 matches too. Null or any other locale gives
   * false.
   */
  public final boolean supportsLocale(Locale locale) {
    if (locale != null && locale.equals(Locale.KOREAN)) {
      if (platform == Platform.MICROSOFT && languageId == 1042) {
        return true;
      }

      if (SystemUtils.IS_OS_MAC) {
        return platform == Platform.MACINTOSH && languageId == 23;
      }
    }
    return false;
  }

  public final boolean isMacintosh() {
    return platform == Platform.MACINTOSH;
  }

  /**
   * The hash comes from the formatted key alone, so instances built from the same three ids hash
   * alike.
   */
  @Override
  public final int hashCode() {
    return key.hashCode();
  }

  @Override
  public final String toString() {
    return key + " " + platform + " " + encodingId + " " + languageId;
  }

}
