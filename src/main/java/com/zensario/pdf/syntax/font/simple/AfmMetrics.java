package com.zensario.pdf.syntax.font.simple;

import com.zensario.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses one font's AFM metrics once per instance; widths are keyed by Unicode code point through
 * the shared glyph list.
 */
public final class AfmMetrics {

   /**
    * Static so the glyph list file is read once per class load, shared by all fonts.
    */
   private static final GlyphList glyphList = new GlyphList();
   private final StandardType1FontType fontType;
   private final Map<Integer, Integer> charWidths = new HashMap<>();
   private int ascender;
   private int descender;
   private int underlinePosition;

   /**
    * Parses the Adobe Font Metrics (*.afm) resource of the given font, reading the ascender, the descender, the
    * position of the underline relative to the baseline and the glyph widths.
    */
   public AfmMetrics(final StandardType1FontType fontType) {
      this.fontType = fontType;

      BufferedReader reader = null;
      try {
         // The resource is looked up relative to this package using the PDF base font name, e.g.
         // "Helvetica.afm"; a missing file fails with NullPointerException.
         reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(this.fontType.getName() + ".afm")));

         String line;
         while((line = reader.readLine()) != null) {
            if(line.startsWith("Ascender")) {
               this.ascender = parseMetric(line);
            }
            else if(line.startsWith("Descender")) {
               this.descender = parseMetric(line);
            }
            else if(line.startsWith("UnderlinePosition")) {
               this.underlinePosition = parseMetric(line);
            }
            else if(line.startsWith("StartCharMetrics")) {
               // Assumes an EndCharMetrics line follows; end of file before it throws
               // NullPointerException.
               while(!(line = reader.readLine()).startsWith("EndCharMetrics")) {
                  // The AFM files put a blank line between the metric lines.
                  if(line.isBlank()) {
                     continue;
                  }
                  String[] split = line.split(";");
                  // Each metric line looks like "C 32 ; WX 278 ; N space ; B ..."; field 1 gives
                  // the width and field 2 the glyph name.
                  int width = Integer.parseInt(fieldAt(split, 1));
                  String character = fieldAt(split, 2);
                  // Glyph names unknown to the glyph list map to -1, so all of them share one key
                  // and the last width read wins.
                  int charId = glyphList.getCodePoint(character);
                  charWidths.put(charId, width);
               }
               break; // leave as soon as we've finished with the character metrics.
            }
         }
      }
      catch(IOException e) {
         throw new RuntimeException(e);
      }
      finally {
         AppUtils.textHelper.closeQuietly(reader);
      }
   }

   public final int getAscender() {
      return ascender;
   }

   public final int getDescender() {
      return descender;
   }

   public final int getUnderlinePosition() {
      return underlinePosition;
   }

   public final boolean hasCharCode(final int code) {
      return charWidths.containsKey(code);
   }

   public final int getCharWidth(final int code) {
      Integer width = charWidths.get(code);
      if(width == null) {
         // Default width in 1/1000 em for code points with no metric.
         return 500;
      }
      return width;
   }

   private static String fieldAt(final String[] split, final int index) {
      // Takes the second space-separated token of a field, e.g. " WX 278 " gives "278".
      return split[index].trim().split(" ")[1].trim();
   }

   /**
    * Returns an integer parsed from an AFM metric including {@link AfmMetrics#ascender} and
    * {@link AfmMetrics#descender}.
    *
    * @param line String from which the metric is parsed.
    * @return Parsed metric as an <code>integer</code>.
    */
   private static int parseMetric(final String line) {
      // Expects "Key value" with single-space separation, e.g. "Ascender 718" gives 718.
      return new Integer(line.split(" ")[1]);
   }
}
