/*
 * Groups registered faces that share a family name and picks which face serves bold, italic or
 * bold-italic text, using each face's parsed weight and italic flag. Faces stay in insertion
 * order. addFace keeps at most one face per PostScript name by replacing any duplicate.
 */
package com.zensario.font;

import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FontFamily implements Comparable {

  private final String name;

  private final List<FontFace> fonts = new ArrayList<>();

  FontFamily(final String name) {
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final String getDisplayName() {
    if (isEmpty()) {
      return null;
    }
    // The first face's localized family name stands for the whole family.
    return this.fonts.get(0).getFamilyName();
  }

  final void addFace(final FontFace font) {
    // A face with the same PostScript name is removed first, so a re-registered face replaces the
    // old one and moves to the end of the list.
    final Iterator<FontFace> iterator = this.fonts.iterator();

    while (iterator.hasNext()) {
      final FontFace existing = iterator.next();
      if (existing.getUniqueId().equals(font.getUniqueId())) {
        iterator.remove();
        break;
      }
    }

    this.fonts.add(font);
  }

  /** True when the family has faces and all of them are fixed-pitch (post table isFixedPitch). */
  public final boolean isMonospace() {
    if (isEmpty()) {
      return false;
    }
    for (final FontFace font : this.fonts) {
      if (!font.isFixedPitch()) {
        return false;
      }
    }
    return true;
  }

  final boolean isEmpty() {
    return this.fonts.isEmpty();
  }

  public final FontReader getBoldItalicFile() {
    for (final FontFace font : this.fonts) {
      // Weight 600 comes only from a plain Bold subfamily, so demibold or black italics don't
      // match.
      if (font.getWeight() == 600 && font.isItalic()) {
        return font.getReader();
      }
    }
    return null;
  }

  public final FontReader getBoldFile() {
    // An upright weight-600 face wins at once. Otherwise the heaviest upright face above 400 is
    // kept: weights 400, 500 and 800 give the 800 face, and on a tie the earlier face stays.
    int boldestWeight = 400;
    FontFace boldestFont = null;

    for (final FontFace font : this.fonts) {
      if (font.isItalic()) {
        continue;
      }

      if (font.getWeight() == 600) {
        boldestFont = font;
        break;

      } else if (font.getWeight() > boldestWeight) {
        boldestWeight = font.getWeight();
        boldestFont = font;
      }
    }
    return boldestFont == null ? null : boldestFont.getReader();
  }

  public final FontReader getItalicFile() {
    for (final FontFace font : this.fonts) {
      // Takes the first italic lighter than 600, so a 500 italic qualifies and a 600 italic
      // doesn't.
      if (font.isItalic() && font.getWeight() < 600) {
        return font.getReader();
      }
    }
    return null;
  }

  public final FontReader getFileByPostScriptName(final String postScriptName) {
    for (final FontFace font : this.fonts) {
      if (font.getUniqueId().equals(postScriptName)) {
        return font.getReader();
      }
    }
    return null;
  }

  final FontFace findFace(final String uniqueId) {
    for (final FontFace font : this.fonts) {
      if (font.getUniqueId().equals(uniqueId)) {
        return font;
      }
    }
    return null;
  }

  public final List<FontFace> getFaces() {
    return this.fonts;
  }

  final void removeFace(final FontFace font) {
    // The file is deleted from disk only in a Tomcat deployment; the face leaves the list in every
    // case.
    if (AppUtils.isTomcatDeployment()) {
      FileOps.deleteFile(font.getFile());
    }

    this.fonts.remove(font);
  }

  @Override
  public final int compareTo(final Object other) {
    // Families are ordered by display name.
    return getDisplayName().compareTo(((FontFamily) other).getDisplayName());
  }

}
