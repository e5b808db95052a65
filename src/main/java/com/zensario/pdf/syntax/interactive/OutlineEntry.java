package com.zensario.pdf.syntax.interactive;

import com.zensario.base.tool.text.TextMode;
import com.zensario.pdf.PdfWriter;
import com.zensario.pdf.syntax.objects.PdfIndirectObject;
import com.zensario.pdf.syntax.objects.PdfString;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An outline entry holds information regarding an entry in a PDF outline (aka table-of-contents) and is used to keep
 * track of those elements while building the document. The hierarchy of such outline items is built by the
 * {@link OutlineBuilder}.
 */
public final class OutlineEntry extends PdfIndirectObject {

   ///////////////////////////////////////////////////////////////////////////////////////
   // Properties
   ///////////////////////////////////////////////////////////////////////////////////////

   private OutlineType type;
   private String title;
   private String subtitle;
   private String author;
   private String sectionNumber;
   private final Destination destination;
   private OutlineEntry parent;
   private final List<OutlineEntry> children = new ArrayList<>();
   private OutlineEntry previous;
   private OutlineEntry next;

   ///////////////////////////////////////////////////////////////////////////////////////
   // Object Creation
   ///////////////////////////////////////////////////////////////////////////////////////

   public OutlineEntry(final DocumentWriter writer) {
      this(writer, null);
   }

   /**
    * Used for the outline root: no title, sibling or destination.
    */
   private OutlineEntry(final DocumentWriter writer, final String object) {
      this(writer, null, null, null);
   }

   /**
    * Constructs a new outline entry with the supplied properties.
    *
    * @param writer            Holds information about the current document under development.
    * @param title             Title of the section represented by this outline entry.
    * @param precedingSibling Optional predecessor entry element, or <code>null</code> if first element in list.
    * @param destination       Defines a positional location in the document, target of this entry's hypertext link.
    */
   OutlineEntry(final DocumentWriter writer, final String title, OutlineEntry precedingSibling, final Destination destination) {
      super(writer);
      if(title != null) {
         // A title of the form "<span class=...>1.2</span>Text" is split into the section number
         // "1.2 " and the title "Text"; 7 is the length of "</span>".
         int index = title.indexOf("</span>");
         if(index != -1) {
            this.title = title.substring(index + 7);
            this.sectionNumber = title.substring(0, index).replaceFirst("<span class=\"(.)*\">", "").replaceFirst("</span>", " ");
         }
         else {
            this.title = title;
         }
      }
      if(precedingSibling != null) {
         this.previous = precedingSibling;
         // Links both ways so the /Prev and /Next entries stay consistent.
         precedingSibling.next = this;
      }
      this.destination = destination;
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   // Title Operations
   ///////////////////////////////////////////////////////////////////////////////////////

   public final void setType(final OutlineType type) {
      this.type = type;
   }

   public final String getPdfTitle() {
      return formatTitle(true);
   }

   public final String getPlainTitle() {
      return formatTitle(false);
   }

   private String formatTitle(final boolean isPdf) {
      // Non-title types and untyped entries return the raw title, which may be null.
      if(this.type != null && this.type.isTitle()) {
         String new_title = isPdf ? TextMode.PDF_TITLE.get(this.title) : TextMode.PLAIN_TITLE.get(this.title);
         if(new_title == null) {
            return "";
         }
         // Angle brackets produced by the title mode are re-escaped as entities.
         return new_title.replace("<", "&#60;").replace(">", "&#62;");
      }
      return this.title;
   }

   ///////////////////////////////////////////////////////////////////////////////////////
   // Getters and Setters
   ///////////////////////////////////////////////////////////////////////////////////////

   @SuppressWarnings("unused")
   public final String getSubtitle() {
      if(subtitle == null) {
         return "";
      }
      return subtitle;
   }

   public final void setSubtitle(final String subtitle) {
      this.subtitle = subtitle;
   }

   @SuppressWarnings("unused")
   public final String getAuthor() {
      return author == null ? "" : author;
   }

   public final void setAuthor(final String author) {
      this.author = author;
   }

   public final String getSectionNumber() {
      if(sectionNumber == null) {
         return "";
      }
      return sectionNumber;
   }

   final void addChild(final OutlineEntry child) {
      // Sets the parent back-reference; the sibling links are made in the constructor, not here.
      child.parent = this;
      this.children.add(child);
   }

   final Destination getDestination() {
      return destination;
   }

   @Override
   public final void write(final PdfWriter output) throws IOException {
      // An entry without a title is the outline root, written as the /Outlines dictionary.
      if(title == null) {
         put("/Type", "/Outlines");
      }
      else {
         String processedTitle;
         // A titled entry must have a type set, otherwise this throws NullPointerException.
         if(type.isTitle()) {
            processedTitle = TextMode.REMOVE_MD.get(title, TextMode.TO_HTML);
         }
         else {
            processedTitle = TextMode.REMOVE_TAG.get(title);
         }
         processedTitle = TextMode.PLAIN_TITLE.get(processedTitle);
         // sectionNumber already ends in a space, so the join yields a double space, e.g. "1.2
         // Text".
         put("/Title", new PdfString(sectionNumber == null ? processedTitle : sectionNumber + " " + processedTitle));
      }
      if(parent != null) {
         put("/Parent", parent);
      }
      if(previous != null) {
         put("/Prev", previous);
      }
      if(next != null) {
         put("/Next", next);
      }
      if(!children.isEmpty()) {
         // /First and /Last follow the order children were added, which must match the sibling
         // chain.
         put("/First", children.get(0));
         put("/Last", children.get(children.size() - 1));
      }
      if(destination != null) {
         put("/Dest", destination);
      }
      // All keys must be in place before the dictionary is serialised.
      super.write(output);
   }
}
