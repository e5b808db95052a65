package com.zensario.pdf.syntax.interactive;

import com.zensario.pdf.syntax.document.Page;

import java.util.Locale;

/**
 * A target page plus a top coordinate; toString emits the PDF explicit destination array.
 */
public final class Destination {

   private final String href;
   private final Page page;
   private final float top;

   /**
    * Captures a link destination for built-in PDF references.
    *
    * @param href The link target used when rendering an HTML anchor.
    * @param page The page to which the destination points.
    * @param top  The vertical coordinate written into the /XYZ destination.
    */
   public Destination(final String href, final Page page, final float top) {
      this.href = href;
      this.page = page;
      this.top = top;
   }

   public final boolean samePageAs(final Destination other) {
      // Identity comparison: destinations match only when they hold the very same page object.
      return page == other.page;
   }

   public final int getPageIndex() {
      return this.page.getPageNumber();
   }

   public final String getPageRef() {
      return page.getPageLabel();
   }

   public final String toHtmlLink(final String title) {
      return String.format(Locale.ENGLISH, "<a href=\"%s\">%s</a>", href, title);
   }

   @Override
   public final String toString() {
      // Writes [page /XYZ 0 top 0]; left 0 and zoom 0, with top rounded to a whole number.
      return String.format(Locale.ENGLISH, "[%s /XYZ 0 %.0f 0]", this.page, top);
   }
}
