/*
 * Wraps a parsed TrueType font and answers queries by delegating to its tables: name, face, glyph
 * presence, metrics, string widths and subsets. The stream constructor parses the font from the
 * stream's current position. If parsing throws IllegalArgumentException, the stream is closed
 * before rethrowing, so a rejected font leaves no handle open. close() releases the tables rather
 * than the stream it was given.
 */
package com.zensario.font;

import com.zensario.font.subset.FontSubsetter;
import com.zensario.util.FileIoUtils;
import com.zensario.util.RandomAccessStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A TrueType font file reader. */
public class FontReader implements Closeable {

  private static final Logger logger = Logger.getLogger(FontReader.class.getName());

  private final File file;
  private final TrueTypeFont tables;

  public FontReader(File file) {
    this(new RandomAccessStream(file));
  }

  public FontReader(RandomAccessStream reader) {
    this.file = reader.getFile();

    try {
      tables = new TrueTypeFont(reader);
    } catch (IllegalArgumentException e) {
      try {
        reader.close();
      } catch (IOException e1) {
        logger.log(Level.FINEST, e1.getMessage(), e1);
      }
      throw e;
    }
  }

  public final boolean hasOutlines() {
    return tables.hasOutlines();
  }

  public final TrueTypeFont getTables() {
    return tables;
  }

  public final String getName() {
    return tables.getFace().getPostScriptName();
  }

  public final FontFace getFace() {
    return tables.getFace();
  }

  public final boolean hasGlyph(int charCode) {
    return tables.hasGlyph(charCode);
  }

  public final GlyphMetrics getGlyphMetrics(int glyphId) {
    return tables.getGlyph(glyphId);
  }

  /**
   * Sums advance widths in font units and scales once at the end. A surrogate pair is measured as
   * one code point, and i++ skips its low half. Example: advances 500 and 250 at size 0.01 give
   * 750 × 0.01 = 7.5.
   */
  public final float measureString(String s, float fontSize) {
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      if (FontFileUtils.isSurrogatePairAt(s, i)) {
        w += advanceWidth(FontFileUtils.codePointAt(s, i++));
      } else {
        w += advanceWidth(s.charAt(i));
      }
    }
    return w * fontSize;
  }

  public final float measureChar(char charCode, float fontSize) {
    return advanceWidth(charCode) * fontSize;
  }

  /**
   * A character with no glyph adds zero width instead of failing. It uses the same getGlyph lookup
   * that getGlyphMetrics calls with a glyph id.
   */
  private int advanceWidth(int charCode) {
    GlyphMetrics g = tables.getGlyph(charCode);
    return g == null ? 0 : g.advance;
  }

  public final byte[] subset(Set<Integer> glyphIds) {
    return new FontSubsetter(tables, glyphIds).subset();
  }

  public final File getFile() {
    return file;
  }

  @Override
  public void close() {
    FileIoUtils.closeQuietly(tables);
  }

}
