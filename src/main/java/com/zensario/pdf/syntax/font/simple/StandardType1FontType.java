/*
 * Enumerates the standard Type 1 fonts and maps between constants and their base font names.
 * getName derives each name from the constant's spelling, find resolves a name, optionally with a
 * style, back to a constant, and the is* tests classify a constant by family and by character set.
 */
package com.zensario.pdf.syntax.font.simple;

import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public enum StandardType1FontType {

   TIMES_ROMAN,
   TIMES_ITALIC,
   TIMES_BOLD,
   TIMES_BOLD_ITALIC,
   HELVETICA,
   HELVETICA_OBLIQUE,
   HELVETICA_BOLD,
   HELVETICA_BOLD_OBLIQUE,
   COURIER,
   COURIER_OBLIQUE,
   COURIER_BOLD,
   COURIER_BOLD_OBLIQUE,
   SYMBOL,
   ZAPFDINGBATS;

   /**
    * Caches the name built by getName; it is filled on the first call.
    */
   private String displayName;

   public static StandardType1FontType[] getNormals() {
      return new StandardType1FontType[] { TIMES_ROMAN, HELVETICA, COURIER };
   }

   /**
    * Returns false for null instead of throwing, unlike find, which calls equals on its argument.
    */
   public static boolean include(final String fontName) {
      if(fontName == null) {
         return false;
      }
      for(StandardType1FontType fontType : StandardType1FontType.values()) {
         if(fontName.equals(fontType.getName())) {
            return true;
         }
      }
      return false;
   }

   public static StandardType1FontType find(final String fontName) {
      for(StandardType1FontType fontType : StandardType1FontType.values()) {
         if(fontName.equals(fontType.getName())) {
            return fontType;
         }
      }
      throw new IllegalArgumentException("unsupported_adobe_standard_font " + fontName);
   }

   public static StandardType1FontType find(final String fontName, final String style) {
      StandardType1FontType fontType = find(fontName);
      // Styles apply only to the three Latin families. A blank, "normal" or unrecognised style, or
      // Symbol or ZapfDingbats, returns the base constant unchanged. The style replaces any style
      // in the given name: find("Times-Bold", "italic") gives TIMES_ITALIC.
      if(!StringUtils.isBlank(style) && !style.equals("normal") && fontType.isLatinCharacterSet()) {
         switch(style) {
            case "bold":
               if(fontType.isTimes()) {
                  return TIMES_BOLD;
               }
               else if(fontType.isHelvetica()) {
                  return HELVETICA_BOLD;

               }
               else if(fontType.isCourier()) {
                  return COURIER_BOLD;
               }
               break;
            case "italic":
               if(fontType.isTimes()) {
                  return TIMES_ITALIC;
               }
               else if(fontType.isHelvetica()) {
                  return HELVETICA_OBLIQUE;

               }
               else if(fontType.isCourier()) {
                  return COURIER_OBLIQUE;
               }
               break;
            case "bold_italic":
               if(fontType.isTimes()) {
                  return TIMES_BOLD_ITALIC;
               }
               else if(fontType.isHelvetica()) {
                  return HELVETICA_BOLD_OBLIQUE;

               }
               else if(fontType.isCourier()) {
                  return COURIER_BOLD_OBLIQUE;
               }
               break;
         }
      }
      return fontType;
   }

   @SuppressWarnings("ImmutableEnumChecker")
   public final String getName() {
      if(displayName == null) {
         // Special-cased because the general rule below would produce "Zapfdingbats".
         if(this == StandardType1FontType.ZAPFDINGBATS) {
            displayName = "ZapfDingbats";
         }
         else {
            StringBuilder buffer = new StringBuilder();
            int count = 0;
            for(String name : this.toString().split("_")) {
               // A hyphen goes only before the second word, and later words are joined directly.
               // Example: TIMES_ROMAN gives "Times-Roman", TIMES_BOLD_ITALIC gives
               // "Times-BoldItalic" and SYMBOL gives "Symbol".
               if(count++ < 2 && buffer.length() > 0) {
                  buffer.append("-");
               }
               buffer.append(StringUtils.capitalize(name.toLowerCase()));
            }
            displayName = buffer.toString();
         }
      }
      return displayName;
   }

   public final boolean isTimes() {
      // Classification goes by the first letter of the name; Symbol and ZapfDingbats start with
      // neither T, H nor C, so the three tests never overlap.
      return getName().startsWith("T");
   }

   public final boolean isHelvetica() {
      return getName().startsWith("H");
   }

   public final boolean isCourier() {
      return getName().startsWith("C");
   }

   public final boolean isLatinCharacterSet() {
      return this != StandardType1FontType.SYMBOL && this != StandardType1FontType.ZAPFDINGBATS;
   }

   public final JsonObject toJson() {
      JsonObject json = new JsonObject();
      // Both keys carry the enum constant name, such as TIMES_ROMAN, not the hyphenated font name.
      json.putString("name", this.name());
      json.putString("value", this.name());
      return json;
   }
}
