/*
 * Holds the name-table strings of one font face, grouped per cmap key, and derives names, weight
 * and italic style from them. Parsing feeds values through setLocalizedString, which keeps the
 * first value seen for name IDs 1, 2, 6, 16 and 17 in raw fields and every value in per-key maps.
 * getLocalizedString searches those maps, trying keys that support the request user's locale
 * first, so localized getters can differ per user while the raw getters don't. Style is parsed
 * lazily from the raw subfamily. The reader is opened from the face's own file or from its
 * collection and is cached unless caching is disabled. Preview text and fallback names come from
 * model queries.
 */
package com.zensario.font;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.PreferenceInfo;
import com.zensario.base.domain.PreferenceType;
import com.zensario.base.domain.User;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class FontFace implements Comparable {

  /**
   * PostScript names that isBundled and toJson's isDefault report as bundled.
   */
  private static final Set<String> KNOWN_FONT_NAMES = new HashSet<>();

  static {
    KNOWN_FONT_NAMES.add("JetBrainsMonoNL-Bold");
    KNOWN_FONT_NAMES.add("JetBrainsMonoNL-BoldItalic");
    KNOWN_FONT_NAMES.add("JetBrainsMonoNL-Italic");
    KNOWN_FONT_NAMES.add("JetBrainsMonoNL-Regular");
    KNOWN_FONT_NAMES.add("NotoSans-Bold");
    KNOWN_FONT_NAMES.add("NotoSans-BoldItalic");
    KNOWN_FONT_NAMES.add("NotoSans-Italic");
    KNOWN_FONT_NAMES.add("NotoSans-Regular");
    KNOWN_FONT_NAMES.add("NotoSerif-Bold");
    KNOWN_FONT_NAMES.add("NotoSerif-BoldItalic");
    KNOWN_FONT_NAMES.add("NotoSerif-Italic");
    KNOWN_FONT_NAMES.add("NotoSerif-Regular");
    KNOWN_FONT_NAMES.add("NanumGothic");
    KNOWN_FONT_NAMES.add("NanumGothicBold");
    KNOWN_FONT_NAMES.add("NanumGothicExtraBold");
    KNOWN_FONT_NAMES.add("NanumGothicLight");
    KNOWN_FONT_NAMES.add("NanumGothicCoding");
    KNOWN_FONT_NAMES.add("NanumGothicCoding-Bold");
    KNOWN_FONT_NAMES.add("NanumMyeongjo");
    KNOWN_FONT_NAMES.add("NanumMyeongjoBold");
    KNOWN_FONT_NAMES.add("NanumMyeongjoExtraBold");
    KNOWN_FONT_NAMES.add("NanumBrush");
    KNOWN_FONT_NAMES.add("NanumPen");
    KNOWN_FONT_NAMES.add("MaterialSymbolsRounded-ExtraLight");
  }

  /**
   * Insertion order matters: getLocalizedString tries keys in the order they were first seen, and
   * goes through them in reverse for name ID 0.
   */
  private final Map<CmapKey, Map<Integer, String>> localizedNames = new LinkedHashMap<>();

  private String postScriptName;

  private String familyName;

  private String subfamilyName;

  private String typographicFamilyName;

  private String typographicSubfamilyName;

  /**
   * MIN_VALUE marks the style as not yet parsed; getWeight and isItalic call parseStyle on first
   * use.
   */
  private int weight = Integer.MIN_VALUE;

  private boolean italic;

  private boolean flagged;

  private boolean fixedPitch;

  private File file;

  private TtcCollection collectionFont;

  /**
   * Read once at class load; setting the system property to "true" makes getReader open a new
   * reader on every call.
   */
  private static final boolean fontCacheEnabled = !"true".equals(System.getProperty("3rabbitz.disable_font_cache"));

  private FontReader cachedReader;

  private String previewText;

  public final void setLocalizedString(final CmapKey cmap, final int nameId, final String value) {
    // StringUtils.trim passes null through, so a null value is stored as null.
    final String trimmedValue = StringUtils.trim(value);

    // A raw field is set only while it is still null, so the first value seen for each ID wins
    // here, while the map below keeps the latest value per key.
    if (this.postScriptName == null && nameId == 6) {
      this.postScriptName = trimmedValue;
    }

    if (this.familyName == null && nameId == 1) {
      this.familyName = trimmedValue;
    }

    if (this.subfamilyName == null && nameId == 2) {
      this.subfamilyName = trimmedValue;
    }

    if (this.typographicFamilyName == null && nameId == 16) {
      this.typographicFamilyName = trimmedValue;
    }

    if (this.typographicSubfamilyName == null && nameId == 17) {
      this.typographicSubfamilyName = trimmedValue;
    }

    final Map<Integer, String> cmapNames = this.localizedNames.computeIfAbsent(cmap, k -> new HashMap<>());
    cmapNames.put(nameId, trimmedValue);
  }

  public final String getPostScriptName() {
    return this.postScriptName;
  }

  public final File getFile() {
    return this.file;
  }

  public final void setFile(final File file) {
    this.file = file;
  }

  public final FontReader getReader() {
    if (this.cachedReader != null) {
      return this.cachedReader;
    }

    // Faces read from a collection are opened through that collection; other faces are opened from
    // their own file.
    final FontReader reader = (isInCollection() ? this.collectionFont.openFace(this) : new FontReader(this.file));
    if (fontCacheEnabled) {
      this.cachedReader = reader;
    }
    return reader;
  }

  public final TtcCollection getCollectionFont() {
    return this.collectionFont;
  }

  public final void setCollectionFont(final TtcCollection font) {
    this.collectionFont = font;
  }

  public final boolean isInCollection() {
    return this.collectionFont != null;
  }

  /**
   * Reads the first-seen fields and ignores locale; FontRegistry groups faces into families by
   * this name.
   */
  public final String getRawFamilyName() {
    return this.typographicFamilyName == null ? this.familyName : this.typographicFamilyName;
  }

  public final String getFamilyName() {
    final String typographicFamilyName = getLocalizedString(16);
    // Prefers ID 16 over ID 1, and both go through locale-aware lookup.
    return typographicFamilyName == null ? getLocalizedString(1) : typographicFamilyName;
  }

  private String getRawSubfamilyName() {
    return this.typographicSubfamilyName == null ? this.subfamilyName : this.typographicSubfamilyName;
  }

  private String getSubfamilyName() {
    final String typographicSubfamilyName = getLocalizedString(17);
    return typographicSubfamilyName == null ? getLocalizedString(2) : typographicSubfamilyName;
  }

  public final int getWeight() {
    if (this.weight == Integer.MIN_VALUE) {
      parseStyle();
    }
    return this.weight;
  }

  public final boolean isItalic() {
    if (this.weight == Integer.MIN_VALUE) {
      parseStyle();
    }
    return this.italic;
  }

  private void parseStyle() {
    final EnumSet<Subfamily> subfamilySet = Subfamily.getSet(getRawSubfamilyName());
    // Both Italic and Oblique count as italic.
    this.italic = subfamilySet.contains(Subfamily.ITALIC) || subfamilySet.contains(Subfamily.OBLIQUE);

    // The first match wins in this order: "Light Bold" gives 200, "Bold Italic" gives 600 with
    // italic set, and a name with none of these words, such as "Regular", gives 400.
    if (subfamilySet.contains(Subfamily.LIGHT)) {
      this.weight = 200;

    } else if (subfamilySet.contains(Subfamily.DEMIBOLD) || subfamilySet.contains(Subfamily.SEMIBOLD)) {
      this.weight = 500;

    } else if (subfamilySet.contains(Subfamily.BOLD)) {
      this.weight = 600;

    } else if (subfamilySet.contains(Subfamily.BLACK)) {
      this.weight = 800;

    } else if (subfamilySet.contains(Subfamily.EXTRABOLD)) {
      this.weight = 900;

    } else {
      this.weight = 400;
    }
  }

  public final String getUniqueId() {
    return this.postScriptName;
  }

  public final String getFullName() {
    return getLocalizedString(4);
  }

  private String getVersion() {
    // Text from the first semicolon on is dropped, so "1.07;abc" becomes "1.07". Blank or null
    // values are returned unchanged.
    String version = getLocalizedString(5);
    if (StringUtils.isNotBlank(version)) {
      final int semicolon = version.indexOf(';');
      if (semicolon != -1) {
        version = version.substring(0, semicolon);
      }
    }
    return version;
  }

  public final String getPreviewText() {
    final FontReader reader = this.getReader();
    // Faces without outlines get no preview and never run the query.
    if (!reader.hasOutlines()) {
      return null;
    }

    if (this.previewText == null) {
      final Condition condition = new Condition();
      // The preference name is built from the reader's name, not from the PostScript name.
      condition.addEqual("NAME", "preview_font_" + reader.getName());
      condition.addEqual("TYPE", PreferenceType.APPLICATION);

      final List<PreferenceInfo> info = ModelQueries.findAll(PreferenceInfo.class, condition);
      // When no row exists an empty string is cached, so the query runs at most once per face.
      this.previewText = info.isEmpty() ? "" : info.get(0).get();
    }
    return this.previewText;
  }

  public final void setFixedPitch() {
    this.fixedPitch = true;
  }

  public final boolean isFixedPitch() {
    return this.fixedPitch;
  }

  /**
   * The unique id of the first alternative font set for this face (AlternativeFont rows with the
   * lowest R_SORT first), or null when none is set.
   */
  public final String getFallbackName() {
    final Condition condition = new Condition();
    // Rows are matched on this face's PostScript name.
    condition.addEqual("R_FONT", getUniqueId());
    final AlternativeFont first = ModelQueries.findOne(AlternativeFont.class, condition, OrderBy.asc("R_SORT"));
    return first == null ? null : first.getAlternative();
  }

  public final boolean isFlagged() {
    return this.flagged;
  }

  public final void flag() {
    this.flagged = true;
  }

  private String getLocalizedString(final int nameId) {
    // Without a request user the locale pass is skipped entirely.
    final User user = RequestContext.getUser();
    if (user != null) {
      for (final CmapKey key : this.localizedNames.keySet()) {
        // Keys are tried in insertion order, and the first locale-supporting key that holds the ID
        // wins even if a later one also does.
        if (key.supportsLocale(user.getLocale())) {
          if (this.localizedNames.get(key).containsKey(nameId)) {
            return this.localizedNames.get(key).get(nameId);
          }
        }
      }
    }

    // ID 0 searches from the most recently added key backwards, so the last recorded value wins;
    // every other ID takes the first key that holds it.
    if (nameId == 0) {
      final List<Map<Integer, String>> items = new ArrayList<>(this.localizedNames.values());
      final ListIterator<Map<Integer, String>> reverse = items.listIterator(items.size());
      while (reverse.hasPrevious()) {
        final Map<Integer, String> reversed = reverse.previous();
        if (reversed.containsKey(nameId)) {
          return reversed.get(nameId);
        }
      }
    }

    for (final Map<Integer, String> names : this.localizedNames.values()) {
      if (names.containsKey(nameId)) {
        return names.get(nameId);
      }
    }
    // Null when no key holds the ID.
    return null;
  }

  public final boolean isBundled() {
    // Uses the first-seen PostScript name, not a localized one.
    return KNOWN_FONT_NAMES.contains(this.postScriptName);
  }

  public final JsonObject toJson() {
    final JsonObject json = new JsonObject();
    json.putString("id", getUniqueId());
    // The name field is the localized ID 4 string and the description field is the ID 0 string.
    json.putString("name", getLocalizedString(4));
    json.putString("style", getSubfamilyName());
    json.putString("version", getVersion());
    // File.lastModified gives milliseconds, or 0 when the file doesn't exist.
    json.putLong("updateTime", getFile().lastModified());
    json.putString("description", getLocalizedString(0));
    json.putBoolean("isDefault", isBundled());
    json.putBoolean("inTrueTypeCollection", isInCollection());
    return json;
  }

  @Override
  public final int compareTo(final Object other) {
    // Faces are ordered by localized full name, so the order can change with the user's locale.
    return getLocalizedString(4).compareTo(((FontFace) other).getLocalizedString(4));
  }

}
