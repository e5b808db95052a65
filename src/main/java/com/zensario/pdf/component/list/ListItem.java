/*
 * Pairs one list entry's content component with its level and whether it is ordered, which only
 * createOrdered sets. getIndentType maps these to one of six indent types.
 */
package com.zensario.pdf.component.list;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.theme.IndentType;

final class ListItem {

  private boolean ordered;
  private final ContentComponent block;
  private final ListLevel level;

  static ListItem createOrdered(ContentComponent block, ListLevel level) {
    ListItem item = new ListItem(block, level);
    item.ordered = true;
    return item;
  }

  static ListItem createUnordered(ContentComponent block, ListLevel level) { return new ListItem(block, level); }

  private ListItem(ContentComponent block, ListLevel level) {
    this.block = block;
    this.level = level;
  }

  final boolean isOrdered() { return ordered; }

  final ContentComponent getBlock() { return block; }

  final ListLevel getLevel() { return level; }

  /**
   * Attached levels share the type of their plain level, and THIRD and THIRD_ATTACHED fall through
   * to the level-three types; an unordered SECOND_ATTACHED item yields UNORDERED_LIST2.
   */
  final IndentType getIndentType() {
    if (ordered) {
      switch (level) {
        case FIRST:
        case FIRST_ATTACHED:
          return IndentType.ORDERED_LIST1;
        case SECOND:
        case SECOND_ATTACHED:
          return IndentType.ORDERED_LIST2;
      }
      return IndentType.ORDERED_LIST3;
    }
    switch (level) {
      case FIRST:
      case FIRST_ATTACHED:
        return IndentType.UNORDERED_LIST1;
      case SECOND:
      case SECOND_ATTACHED:
        return IndentType.UNORDERED_LIST2;
    }
    return IndentType.UNORDERED_LIST3;
  }
}
