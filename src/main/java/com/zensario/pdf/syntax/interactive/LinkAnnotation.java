/*
 * Builds a borderless PDF link annotation over a rectangle. setTarget turns an external marker
 * into a URI action at once, while an internal marker only records a destination name.
 * resolveDestination must then be called after destinations are registered with the writer; it
 * binds the name to a /Dest or falls back to a URI.
 */
package com.zensario.pdf.syntax.interactive;

import com.zensario.pdf.component.link.LinkMarker;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class LinkAnnotation extends PdfIndirectObject {

   private String destinationName;

   public LinkAnnotation(final DocumentWriter writer, final PdfRectangle rectangle) {
      super(writer);
      put("/Type", "/Annot");
      put("/Subtype", "/Link");
      put("/Rect", rectangle);
      // A zero border width keeps viewers from drawing a frame around the link area.
      put("/Border", "[0 0 0]");
   }

   public final void setTarget(final LinkMarker target) {
      if(target.isExternal()) {
         String href = target.getText();
         if(href != null) {
            // External hrefs may arrive XML-escaped, e.g. "&amp;" in a query, and must be
            // unescaped before being written as a URI.
            href = StringEscapeUtils.unescapeXml(href);
         }
         addUriAction(href);
      }
      else {
         setDestinationName(target.getText());
      }
   }

   public final void setDestinationName(String destinationName) {
      if(StringUtils.isNotBlank(destinationName)) {
         // Only the first "#" is removed, so "#intro" becomes "intro". A blank or null name is
         // stored unchanged.
         destinationName = destinationName.replaceFirst("#", "");
      }
      this.destinationName = destinationName;
   }

   private void addUriAction(final String uri) {
      put("/A", new UriAction(getWriter(), uri));
   }

   /**
    * Links to the named destination in this document if known, otherwise to the document's view URL.
    */
   public final void resolveDestination() {
      // If no name was recorded, for example after an external target, nothing is added here.
      if(this.destinationName != null) {
         Destination destination = getWriter().findDestination(destinationName);
         if(destination != null) {
            put("/Dest", destination);
         }
         else {
            // An unknown name becomes an absolute view URL, so "intro" gives a URI ending in
            // /r/document/view/intro.
            addUriAction(AppUtils.toAbsoluteUrl(String.format("/r/document/view/%s", destinationName)));
         }
      }
   }
}
