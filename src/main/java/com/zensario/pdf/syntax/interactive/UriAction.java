/*
 * Creates a PDF URI action object that points a link at an external address, written as a literal
 * string.
 */
package com.zensario.pdf.syntax.interactive;

import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.structure.DocumentWriter;

final class UriAction extends PdfIndirectObject {

   UriAction(final DocumentWriter writer, final String href) {
      super(writer);
      put("/Type", "/Action");
      put("/S", "/URI");
      // String.valueOf turns a null href into the text "null" instead of failing.
      put("/URI", "(" + escapeLiteral(String.valueOf(href)) + ")");
   }

   private static String escapeLiteral(final String value) {
      StringBuilder buffer = new StringBuilder(value.length());
      for(int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         // Backslash and both parentheses delimit or escape a PDF literal string, so each gets a
         // backslash; for example, a(b) becomes a\(b\).
         if(c == '\\' || c == '(' || c == ')') {
            buffer.append('\\');
         }
         buffer.append(c);
      }
      return buffer.toString();
   }
}
