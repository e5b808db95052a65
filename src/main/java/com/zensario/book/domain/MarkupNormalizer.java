/*
 * Rebalances character-style tags across line breaks in paragraph markup. Before each break, it
 * closes every character tag still open, and it reopens those tags at the start of the next line,
 * so no such tag spans a break. normalize hands balanceTags to CiteBreakProtector as the
 * transform. balanceTags scans each line one character at a time and keeps a stack of open
 * character tags that carries over into the next line.
 */
package com.zensario.book.domain;

import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MarkupNormalizer {

  private static final Set<String> characterTags = new HashSet<>();

  static {
    for (StyleType style : StyleType.values()) {
      if (style.isCharacter()) {
        characterTags.add(style.getHtmlTag());
      }
    }

    // Cite is removed from the set, so it is never closed or reopened at breaks.
    characterTags.remove("cite");
  }

  public final String normalize(String paragraphMarkup) {
    return CiteBreakProtector.transformKeepingBreaks(paragraphMarkup, this::balanceTags);
  }

  private String balanceTags(String paragraphMarkup) {
    StringBuilder builder = new StringBuilder();
    // Both break spellings become newlines so the split yields one block per line; the output
    // rejoins lines with "\n", not with <br>.
    paragraphMarkup = paragraphMarkup.replace("<br>", "\n").replace("<br/>", "\n");

    List<String> prevTags = new ArrayList<>();
    for (String block : paragraphMarkup.split("\n")) {
      if (builder.length() != 0) {
        builder.append("\n");
      }

      // Each carried tag is inserted at the front in turn, so the list order is reversed here; the
      // list was already reversed when closing, which restores the original nesting. The scan
      // below re-reads these inserted tags and pushes them again.
      if (!prevTags.isEmpty()) {
        StringBuilder bldr = new StringBuilder(block);
        for (String pt : prevTags) {
          bldr.insert(0, "<" + pt + ">");
        }
        block = bldr.toString();
        prevTags.clear();
      }
      if (block.startsWith("<")) {
        // A list marker right after a leading tag is moved in front of it, e.g. "<b>* text"
        // becomes "* <b>text", so the marker stays at the line start.
        block = block.replaceFirst("^(<[^>]+>)([*#+ ]+)", "$2$1");
      }

      for (int i = 0; i < block.length(); i++) {
        char c = block.charAt(i);

        if (c == '<') {
          builder.append(c);
          StringBuilder name = new StringBuilder();
          // Copies the tag up to the first space or '>' while collecting its name; any attributes
          // after a space are copied by the outer loop's plain-character branch.
          for (i++; i < block.length(); i++) {
            c = block.charAt(i);
            builder.append(c);

            if (c == ' ' || c == '>') {
              break;
            } else {
              name.append(c);
            }
          }
          boolean isOpeningTag = !name.toString().startsWith("/");
          if (!isOpeningTag) {
            name = new StringBuilder(name.substring(1, name.length()));
          }

          if (characterTags.contains(name.toString())) {
            if (isOpeningTag) {
              prevTags.add(name.toString());
            } else if (!prevTags.isEmpty()) {
              prevTags.remove(prevTags.size() - 1);
            }
          }

        } else {
          builder.append(c);
        }
      }

      if (!prevTags.isEmpty()) {
        // Closing in reverse gives "</i></b>" for an open list [b, i]; the reversed list is what
        // the next line reopens.
        Collections.reverse(prevTags);
        for (String pt : prevTags) {
          builder.append("</").append(pt).append(">");
        }
      }
    }
    
    return builder.toString();
  }
}
