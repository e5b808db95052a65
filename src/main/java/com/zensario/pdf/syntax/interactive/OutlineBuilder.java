/*
 * Turns headings, supplied in reading order, into the PDF outline tree under the writer's outline
 * root. It tracks the latest entry at each level (part, chapter, headings 1 to 5). Each new entry
 * is attached to the nearest open ancestor and chained to its preceding sibling, and newEntry
 * clears every deeper level. Entries are also listed by type, so findEntry can later return, for a
 * page, the latest entry of a type that starts at or before it. Because the open levels are shared
 * state, calls must follow document order.
 */
package com.zensario.pdf.syntax.interactive;

import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.structure.DocumentWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a hierarchy of headings for use in a PDF outline/bookmark/table-of-contents.
 */
public final class OutlineBuilder {

   private final DocumentWriter writer;
   private final OutlineEntry root;
   /**
    * Latest entry at each level; null means the level is closed, and newEntry creates nothing
    * under a null parent.
    */
   private OutlineEntry currentPart;
   private OutlineEntry currentChapter;
   private OutlineEntry heading1;
   private OutlineEntry heading2;
   private OutlineEntry heading3;
   private OutlineEntry heading4;
   private OutlineEntry heading5;
   /**
    * Per-type lists in insertion order. Parts, appendices and front, back and top-level chapters
    * are also added to the CHAPTER list so findEntry sees them as chapters. A list may hold null
    * where the parent level was closed.
    */
   private final Map<OutlineType, List<OutlineEntry>> entriesByType = new HashMap<>();

   public OutlineBuilder(final PdfDocumentBuilder builder) {
      this.writer = builder.getContentStream();
      this.root = writer.getOutlines();
   }

   public final void addEntry(final String title,
                              final OutlineType outlineType,
                              final Destination destination,
                              final String subtitle,
                              final String author) {

      String plainText = PdfUtils.stripMarkSpans(title);
      List<OutlineEntry> entries = entriesOf(outlineType);
      switch(outlineType) {
         case PART:
            // A part hangs from the root. Its preceding sibling is the previous part or, when none
            // is open, the current chapter, since both sit at root level.
            currentPart = newEntry(plainText, outlineType, destination, root, currentPart == null ? currentChapter : currentPart);
            currentPart.setSubtitle(subtitle);
            currentPart.setAuthor(author);
            entries.add(currentPart);
            entriesOf(OutlineType.CHAPTER).add(currentPart);
            break;
         case APPENDIX_IN_PART:
            // An appendix inside a part goes under the open part, or under the root when no part
            // is open.
            currentChapter = newEntry(plainText, outlineType, destination, currentPart == null ? root : currentPart, currentChapter);
            currentChapter.setSubtitle(subtitle);
            currentChapter.setAuthor(author);
            entries.add(currentChapter);
            entriesOf(OutlineType.CHAPTER).add(currentChapter);
            break;
         case APPENDIX:
            // A plain appendix always sits at root level and closes any open part, so the next
            // chapter also lands at root.
            currentChapter = newEntry(plainText, outlineType, destination, root, currentPart == null ? currentChapter : currentPart);
            currentChapter.setSubtitle(subtitle);
            currentChapter.setAuthor(author);
            entries.add(currentChapter);
            entriesOf(OutlineType.CHAPTER).add(currentChapter);
            currentPart = null;
            break;
         case FRONT_MATTER:
         case BACK_MATTER:
         case CHAPTER_ALWAYS_TOP:
            // These kinds are created with type CHAPTER but listed under their own type as well.
            // newEntry does not clear currentPart for CHAPTER, so it is cleared here to close the
            // part after the entry is placed at root.
            currentChapter = newEntry(plainText, OutlineType.CHAPTER, destination, root, currentPart == null ? currentChapter : currentPart);
            currentChapter.setSubtitle(subtitle);
            currentChapter.setAuthor(author);
            currentPart = null;
            entries.add(currentChapter);
            entriesOf(OutlineType.CHAPTER).add(currentChapter);
            currentPart = null;
            break;
         case CHAPTER:
            // A regular chapter goes under the open part, or the root if none, and is listed only
            // under CHAPTER.
            currentChapter = newEntry(plainText, outlineType, destination, currentPart == null ? root : currentPart, currentChapter);
            currentChapter.setSubtitle(subtitle);
            currentChapter.setAuthor(author);
            entries.add(currentChapter);
            break;
         case HEADING1:
            // Each heading nests under the level above it. With no open chapter, a HEADING1 comes
            // back null and that null is still added to the list.
            heading1 = newEntry(plainText, outlineType, destination, currentChapter, heading1);
            entries.add(heading1);
            break;
         case HEADING2:
            heading2 = newEntry(plainText, outlineType, destination, heading1, heading2);
            entries.add(heading2);
            break;
         case HEADING3:
            heading3 = newEntry(plainText, outlineType, destination, heading2, heading3);
            entries.add(heading3);
            break;
         case HEADING4:
            heading4 = newEntry(plainText, outlineType, destination, heading3, heading4);
            entries.add(heading4);
            break;
         case HEADING5:
            heading5 = newEntry(plainText, outlineType, destination, heading4, heading5);
            entries.add(heading5);
            break;
      }
   }

   /**
    * Returns a list of the outline entries based on an enumeration defining the type of table-of-contents.
    *
    * @param type The type of entries may include: part, chapter, heading1, heading2 and etc.
    * @return List of outline entries from which a PDF outline is formed.
    */
   private List<OutlineEntry> entriesOf(final OutlineType type) {
      return entriesByType.computeIfAbsent(type, k -> new ArrayList<>());
   }

   private OutlineEntry newEntry(final String title, final OutlineType outlineType, final Destination destination, final OutlineEntry directParent, final OutlineEntry precedingSibling) {
      OutlineEntry entry = null;
      // With no parent, nothing is created, yet the level resets below still run and the caller
      // stores null as its new current entry.
      if(directParent != null) {
         entry = new OutlineEntry(writer, title, precedingSibling, destination);
         entry.setType(outlineType);
         directParent.addChild(entry);
      }
      // Intentional fall-through: a new entry resets every deeper level.
      switch(outlineType) {
         // Example: a PART clears currentChapter, currentPart and every heading level, while a
         // HEADING2 clears only heading3 to heading5. These run after the entry was created with
         // its sibling, so the caller's later assignment is not lost.
         case PART:
            currentChapter = null;
         case APPENDIX:
            currentPart = null;
         case APPENDIX_IN_PART:
         case FRONT_MATTER:
         case BACK_MATTER:
         case CHAPTER:
            heading1 = null;
         case HEADING1:
            heading2 = null;
         case HEADING2:
            heading3 = null;
         case HEADING3:
            heading4 = null;
         case HEADING4:
            heading5 = null;
      }
      return entry;
   }

   /**
    * Walks the type's list backwards, skipping nulls and entries that start after the page, and
    * stops at the first entry that starts on or before it.
    */
   public final OutlineEntry findEntry(final Page page, final OutlineType type) {
      OutlineEntry entry = null;
      List<OutlineEntry> entries = entriesOf(type);

      int pageIndex = page.getPageNumber();
      int index = entries.size();
      while(index > 0) {
         OutlineEntry candidate = entries.get(index - 1);
         if(candidate == null) {
            index--;
            continue;
         }
         Destination entry_destination = candidate.getDestination();
         int entry_index = entry_destination.getPageIndex();
         if(entry_index > pageIndex) {
            index--;
            continue;
         }
         // On an even page, if several entries start on the same page, the earliest is taken by
         // walking back while each neighbour shares that page; on an odd page the last one is
         // taken. Example: with chapters on pages 3, 8 and 8, page 10 gives the first page-8
         // chapter and page 9 the second.
         if(page.isEvenPage()) {
            if(--index > 0) {
               OutlineEntry neighbour;
               while(index > 0) {
                  neighbour = entries.get(index - 1);
                  if(neighbour == null) {
                     break;
                  }
                  Destination neighbour_destination = neighbour.getDestination();
                  if(neighbour_destination.getPageIndex() != entry_index) {
                     break;
                  }
                  candidate = neighbour;
                  index--;
               }
            }
         }
         entry = candidate;
         break;
      }
      if(entry != null) {
         // A HEADING1 counts only if it starts no earlier than the chapter found for the same
         // page, so a heading from an earlier chapter is not returned.
         if(type == OutlineType.HEADING1) {
            OutlineEntry chapter_entry = findEntry(page, OutlineType.CHAPTER);
            if(chapter_entry == null || (chapter_entry.getDestination().getPageIndex() > entry.getDestination().getPageIndex())) {
               entry = null;
            }
         }
      }
      return entry;
   }
}
