/*
 * Splits text into lines and turns runs of marker lines into list blocks and, unless built from a
 * style cache, other lines into paragraphs, returning them in text order. The current list and
 * paragraph are fields, so a run continues until a line of the other kind ends it, and both carry
 * over into a later parse call on the same parser. Outside style-cache mode the first-level
 * ordered number in the numbering context is saved before parsing and restored afterwards, even
 * when parsing throws.
 */
package com.zensario.pdf.component.list;

import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleCache;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ListParser {

  private String listName;
  private DocumentFlow container;
  private StyleCache styleSheet;
  private ComputedStyle listStyle;
  /**
   * True for the style-cache constructor, which leaves listName, container and listStyle null.
   */
  private final boolean fromStyleSheet;
  private ListBlock currentList;
  private Paragraph currentParagraph;

  public ListParser(String listName, DocumentFlow container, ComputedStyle listStyle) {
    this.listName = listName;
    this.container = container;
    this.listStyle = listStyle;
    fromStyleSheet = false;
  }

  public ListParser(StyleCache styleSheet) {
    this.styleSheet = styleSheet;
    fromStyleSheet = true;
  }

  public final List<ContentComponent> parse(String text) {
    NumberingContext context = null;
    String listNumber = null;
    List components;
    String line;
    if (!fromStyleSheet) {
      context = NumberingContext.currentContext();
      listNumber = context.getFormattedNumber(StyleType.ORDERED_LIST1);
      context.resetLowerCounters(StyleType.ORDERED_LIST);
    }
    try {
      components = new ArrayList();
      String[] lines;
      // Splitting on CRLF, single CR or single LF, so a CRLF pair ends one line only.
      int lineCount = (lines = text.split("\\r\\n|[\\r\\n]")).length;
      for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
        String rawLine = lines[lineIndex];
        boolean startsWithMarker;
        // A line counts as a list line only if it starts with #, * or + and also with one of the
        // helper's marker prefixes.
        if ((startsWithMarker = ((line = rawLine).startsWith("#") || line.startsWith("*") || line.startsWith("+"))) && !hasListMarker(line)) {
          startsWithMarker = false;
        }
        if (startsWithMarker) {
          String s = line;
          List list = components;
          ListParser listParser = this;
          // A line starting with # is ordered; any other marker line is unordered.
          boolean ordered = s.startsWith("#");
          if (listParser.currentList == null) {
            listParser.currentParagraph = null;
            // Without a list name the block is a plain ListBlock styled from the cache; with one
            // it is a PrefixedList that uses the container for fonts and layout, created after the
            // deeper ordered counters are reset.
            if (listParser.listName == null) {
              listParser.currentList = new ListBlock(listParser.styleSheet.getStyle(ordered ? "ordered_list" : "unordered_list"));
            } else {
              NumberingContext.currentContext().resetLowerCounters(StyleType.ORDERED_LIST);
              listParser.currentList = new PrefixedList(listParser.container.findFont(ordered ? "ordered_list" : "unordered_list"), listParser.listName, listParser.listStyle);
              listParser.currentList.setLayout(listParser.container);
            }
            list.add(listParser.currentList);
          }
          String[] prefixes;
          int prefixCount = (prefixes = ChapterElementHelper.markerPrefixes).length;
          // The first matching prefix in the array's order is used and stripped, so that order
          // decides each line's level.
          for (int prefixIndex = 0; prefixIndex < prefixCount; prefixIndex++) {
            String prefix = prefixes[prefixIndex];
            if (s.startsWith(prefix)) {
              if (ordered) {
                listParser.currentList.addOrderedItem(s.substring(prefix.length()), levelOf(prefix));
              } else {
                listParser.currentList.addUnorderedItem(s.substring(prefix.length()), levelOf(prefix));
              }
              break;
            }
          }
        } else if (!fromStyleSheet) {
          String s = line;
          List list = components;
          ListParser listParser = this;
          // A plain line ends the current list; in style-cache mode this branch is skipped, so
          // plain lines are dropped and the list continues.
          listParser.currentList = null;
          // Empty lines become a single space, and consecutive plain lines join into one paragraph
          // separated by newlines.
          if (StringUtils.isEmpty(s)) {
            s = " ";
          }
          if (listParser.currentParagraph == null) {
            listParser.currentParagraph = new Paragraph(s, listParser.listStyle);
            list.add(listParser.currentParagraph);
          } else {
            listParser.currentParagraph.appendText("\n" + s);
          }
        }
      }
    } finally {
      if (!fromStyleSheet) {
        context.setFormattedNumber(StyleType.ORDERED_LIST1, listNumber);
      }
    }
    return components;
  }

  private static boolean hasListMarker(String line) {
    for (String prefix : ChapterElementHelper.markerPrefixes) {
      if (line.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prefix length gives the depth, 2, 3 or 4 characters for levels one to three, and a "+"
   * anywhere in it marks the attached variant; a three-character prefix with "+" yields
   * SECOND_ATTACHED. Other lengths give null.
   */
  private static ListLevel levelOf(String prefix) {
    if (prefix == null) {
      return null;
    } else if (prefix.length() == 2) {
      return prefix.contains("+") ? ListLevel.FIRST_ATTACHED : ListLevel.FIRST;
    } else if (prefix.length() == 3) {
      return prefix.contains("+") ? ListLevel.SECOND_ATTACHED : ListLevel.SECOND;
    } else if (prefix.length() == 4) {
      return prefix.contains("+") ? ListLevel.THIRD_ATTACHED : ListLevel.THIRD;
    }
    return null;
  }
}
