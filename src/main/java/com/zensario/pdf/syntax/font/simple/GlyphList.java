/*
 * Loads a table from glyph names to code points out of the bundled Adobe-Glyph-List.txt resource
 * when constructed, then answers lookups by name. AfmMetrics keeps one static instance and uses it
 * to key AFM widths by code point.
 */
package com.zensario.pdf.syntax.font.simple;

import com.zensario.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

final class GlyphList {

   private final Map<String, Integer> glyphCodes = new HashMap<>();

   GlyphList() {
      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("Adobe-Glyph-List.txt")));
         String line;
         while((line = reader.readLine()) != null) {
            if(!line.startsWith("#")) {
               String[] split = line.split(";");
               // Only lines with exactly two fields are kept. When several codes follow the
               // semicolon, only the first is used, so "name;0066 0066" maps to 0x66.
               if(split.length == 2) {
                  String name = split[0];
                  String code = split[1].split(" ")[0];
                  glyphCodes.put(name, Integer.valueOf(code, 16));
               }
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

   final int getCodePoint(final String name) {
      Integer id = glyphCodes.get(name);
      if(id == null) {
         // An unknown name gives -1, which AfmMetrics still stores as a key, so the last width
         // read for such glyphs is kept.
         return -1;
      }
      return id;
   }
}
