/*
 * Process-wide registry that parses font files into faces and groups them into families keyed by
 * raw family name. The first getInstance call scans the font directory. Register, lookup and
 * unregister are synchronized on the instance, so the family map is touched only under that lock.
 * A .ttc collection file adds each face it contains and a single file adds one face. Unregistering
 * any face from a collection removes every face of that collection.
 */
package com.zensario.font;

import com.zensario.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

public final class FontRegistry {

  private static final Logger LOGGER = Logger.getLogger(FontRegistry.class.getName());

  private static final FontRegistry INSTANCE = new FontRegistry();

  /**
   * Set before scanning so that concurrent callers don't both scan.
   */
  private final AtomicBoolean loaded = new AtomicBoolean();

  private final Map<String, FontFamily> families = new HashMap<>();

  private FontRegistry() {
  }

  /**
   * Only the first caller scans the font directory. Later callers return at once, possibly while
   * that scan is still running. A directory that cannot be listed is scanned again on a later call.
   */
  public static FontRegistry getInstance() {
    final FontRegistry instance = INSTANCE;
    if (instance.loaded.compareAndSet(false, true)) {
      final File[] files = FontFileUtils.listFontFiles();
      instance.loaded.set(files != null);
      // Each file is registered on its own, and any failure, even an Error, is logged while the
      // scan moves on.
      for (final File file : ArrayUtils.nullToEmpty(files, File[].class)) {
        try {
          INSTANCE.register(file);
        } catch (final Throwable e) {
          LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
      }
    }

    return INSTANCE;
  }

  public final synchronized void register(final File file) {
    // The parser is chosen by extension alone, ignoring case, so "FONT.TTC" is read as a
    // collection.
    if (isCollectionFile(file)) {
      registerCollection(file);
    } else {
      registerSingle(file);
    }
  }

  private static boolean isCollectionFile(final File file) {
    return file.getName().toLowerCase().endsWith(".ttc");
  }

  private void registerCollection(final File file) {
    final TtcCollection table = new TtcReader().read(file);
    // Collection faces are added as read, and no file is set on them here, unlike single files.
    for (final FontFace font : table.getFaces()) {
      familyOf(font).addFace(font);
    }
  }

  private void registerSingle(final File file) {
    final FontReader reader = new FontReader(file);
    registerFromReader(file, reader);
  }

  private void registerFromReader(final File file, final FontReader reader) {
    try {
      // The reader is closed in finally even when parsing throws; the face keeps its file so
      // getReader can reopen it later.
      final FontFace font = reader.getFace();
      font.setFile(file);
      familyOf(font).addFace(font);
    } finally {
      AppUtils.textHelper.closeQuietly(reader);
    }
  }

  private FontFamily familyOf(final FontFace font) {
    // A trailing "Che" is dropped so such faces share the family of the base name
    String familyName = font.getRawFamilyName();
    // The length check keeps a name that is exactly "Che"; "FooChe" becomes "Foo".
    if (familyName.endsWith("Che") && familyName.length() > 3) {
      familyName = familyName.substring(0, familyName.length() - 3);
    }

    // Families are created on demand, so each family in the map was created for a face being
    // added.
    FontFamily family = this.families.get(familyName);
    if (family == null) {
      family = new FontFamily(familyName);
      this.families.put(familyName, family);
    }
    return family;
  }

  /** The registered family of that name (the raw family name faces are grouped by), or null. */
  public final synchronized FontFamily findFont(final String familyName) {
    return this.families.get(familyName);
  }

  public final synchronized FontFamily findFamilyByFaceName(final String uniqueId) {
    for (final FontFamily family : this.families.values()) {
      if (family.findFace(uniqueId) != null) {
        return family;
      }
    }
    return null;
  }

  public final synchronized Collection<FontFamily> getFamilies() {
    // Returns a sorted copy, so callers can't change the map; FontFamily.compareTo sorts by
    // display name.
    final List<FontFamily> copy = new ArrayList<>(this.families.values());
    Collections.sort(copy);
    return copy;
  }

  public final synchronized Collection<FontFace> getAllFaces() {
    final List<FontFace> allFaces = new ArrayList<>();
    for (final FontFamily family : this.families.values()) {
      allFaces.addAll(family.getFaces());
    }
    // Faces are sorted by localized full name.
    Collections.sort(allFaces);
    return allFaces;
  }

  public final synchronized FontFace findFace(final String uniqueId) {
    for (final FontFamily family : this.families.values()) {
      final FontFace face = family.findFace(uniqueId);
      if (face != null) {
        return face;
      }
    }
    return null;
  }

  public final synchronized void unregister(final String uniqueId) {
    for (final FontFamily family : this.families.values()) {
      // Only the first family that holds the ID is handled, then the method returns.
      final FontFace existing = family.findFace(uniqueId);
      if (existing == null) {
        continue;
      }

      if (existing.isInCollection()) {
        final TtcCollection font = existing.getCollectionFont();
        // Each face of the collection is removed from the family familyOf maps it to, and families
        // left empty are dropped.
        for (final FontFace individual : font.getFaces()) {
          final FontFamily individualFamily = familyOf(individual);
          individualFamily.removeFace(individual);
          if (individualFamily.isEmpty()) {
            this.families.remove(individualFamily.getName());
          }
        }

      } else {
        family.removeFace(existing);
        if (family.isEmpty()) {
          this.families.remove(family.getName());
        }
      }
      return;
    }
  }

  public final synchronized boolean hasDefaultFonts() {
    // Each of these three families must exist and hold at least four faces.
    final String[] defaultFonts = {
      "Liberation Serif",
      "Liberation Sans",
      "Liberation Mono"
    };

    for (final String familyName : defaultFonts) {
      final FontFamily family = this.families.get(familyName);
      if (family == null || family.getFaces().size() < 4) {
        return false;
      }
    }
    return true;
  }

}
