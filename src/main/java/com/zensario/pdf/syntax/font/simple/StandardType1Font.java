/*
 * Represents one of the fourteen standard Type 1 fonts as a PDF font dictionary, with its metrics
 * read from the font's AFM resource. The constructor fills the dictionary entries and loads
 * AfmMetrics. Width queries scale AFM units, which are thousandths of the font size, to the
 * requested size. Text is encoded as Cp1252 bytes escaped for a PDF string.
 */
package com.zensario.pdf.syntax.font.simple;

import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.io.UnsupportedEncodingException;

public class StandardType1Font extends PdfFont {

   private final StandardType1FontType fontType;
   private final AfmMetrics metrics;

   public StandardType1Font(DocumentWriter writer, String name, StandardType1FontType fontType) {
      super(writer, name);

      this.fontType = fontType;
      this.metrics = new AfmMetrics(fontType);
      put("/Type", "/Font");
      put("/Subtype", "/Type1");
      put("/BaseFont", "/" + fontType.getName());
      // Only the Latin fonts get WinAnsiEncoding; Symbol and ZapfDingbats get no /Encoding entry.
      if(fontType.isLatinCharacterSet()) {
         put("/Encoding", "/WinAnsiEncoding");
      }
   }

   @Override
   public final String getBaseFontName() {
      return fontType.getName();
   }

   public final StandardType1FontType getFontType() {
      return this.fontType;
   }

   @Override
   public final boolean hasGlyph(final char unicode) {
      return metrics.hasCharCode(unicode);
   }

   @Override
   public final float getStringWidth(final String value, final float size) {
      // Widths are summed as integer AFM units and scaled once at the end. Each char is looked up
      // by its UTF-16 value, so a char missing from the metrics adds the default of 500.
      int width = 0;
      int length = value.length();
      for(int i = 0; i < length; i++) {
         char c = value.charAt(i);
         width += metrics.getCharWidth(c);
      }
      // Example: two chars with widths 722 and 278 sum to 1000, so at size 12 this gives 1000 *
      // 0.001 * 12 = 12.
      return (width * 0.001F * size);
   }

   @Override
   public final float getCharWidth(final char value, final float size) {
      return metrics.getCharWidth(value) * 0.001F * size;
   }

   /**
    * Convert the string of unicode characters into encoded byte content.
    *
    * @param value The string to be encoded.
    * @return Returns the Cp1252-encoded and escaped bytes of the string.
    */
   @Override
   public final byte[] encode(final String value) {
      try {
         // String.getBytes replaces characters outside Cp1252 with the encoder's substitute byte
         // before escaping.
         return PdfUtils.escapeBytes(value.getBytes("Cp1252"));
      }
      catch(UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public final int getAscent() {
      return metrics.getAscender();
   }

   @Override
   public final int getDescent() {
      return metrics.getDescender();
   }

   @Override
   public final int getLeading() {
      return metrics.getUnderlinePosition();
   }
}
