/*
 * Keeps a collection's faces in the same order as their table offsets, so a face's list index
 * selects its offset. openFace reopens the face's file, seeks to that offset and parses a new
 * FontReader from there.
 */
package com.zensario.font;

import com.zensario.util.FileIoUtils;
import com.zensario.util.RandomAccessStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The fonts of a TrueType collection with their offsets. */
public final class TtcCollection {

  static final TtcCollection EMPTY = new TtcCollection(new long[]{});

  private final long[] offsets;
  private final List<FontFace> faces = new ArrayList<>();

  TtcCollection(long[] offsets) {
    this.offsets = offsets;
  }

  /**
   * Links the face back to this collection before storing it. Faces must be added in offset order
   * for openFace to find the right offset.
   */
  final void addFace(FontReader reader) {
    FontFace face = reader.getFace();
    face.setCollectionFont(this);
    faces.add(face);
  }

  final FontReader openFace(FontFace face) {
    long offset = offsets[faces.indexOf(face)];
    RandomAccessStream stream = new RandomAccessStream(face.getFile());
    try {
      stream.seek(offset);
      return new FontReader(stream);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    } finally {
      FileIoUtils.closeQuietly(stream);
    }
  }

  final List<FontFace> getFaces() {
    return faces;
  }

}
