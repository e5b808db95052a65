/*
 * Holds one laid-out line: the style it was built with, the marker token it came from, and the
 * ordered items that fill it. The predicates and getters classify the source marker, looking
 * through a Wrapper to its inner element or link marker. The width, length and space-count helpers
 * sum over the items for justification. Spaces can be counted and stretched to a new per-space
 * width, an indent spacer put in front, and one trailing blank item trimmed.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.component.footnote.FootnoteText;
import com.zensario.pdf.component.index.IndexException;
import com.zensario.pdf.component.link.LinkMarker;
import com.zensario.pdf.element.token.Marker;
import com.zensario.pdf.element.token.Wrapper;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.objects.PdfRectangle;

import java.util.ArrayList;
import java.util.List;

public final class Line {

  private final ComputedStyle context;
  private final Marker content;
  private final List<LineItem> items = new ArrayList<>();

  Line(final ComputedStyle context, final Marker content) {

    this.context = context;
    this.content = content;
  }

  public final ComputedStyle getContext() {
    return context;
  }

  public final Marker getContent() {
    return content;
  }

  /**
   * True for an IndexException marker, whether direct or wrapped; any other marker gives false,
   * and so does null.
   */
  public final boolean isNewline() {
    if(content instanceof IndexException) {
      return true;
    }
    if(content instanceof Wrapper) {
      return ((Wrapper) content).isBox();
    }
    return false;
  }

  public final boolean hasBox() {
    if(content instanceof FootnoteText) {
      return true;
    }
    if(content instanceof Wrapper) {
      return ((Wrapper) content).isShape();
    }
    return false;
  }

  public final boolean isWrappable() {
    return content instanceof LinkMarker || content instanceof Wrapper;
  }

  /**
   * The wrapped case casts without a type check, so callers should confirm isNewline first.
   */
  public final IndexException getTextBlock() {
    if(content instanceof IndexException) {
      return (IndexException) content;
    }
    if(content instanceof Wrapper) {
      return (IndexException) ((Wrapper) content).getElement();
    }
    return null;
  }

  /**
   * As with getTextBlock, the wrapped cast is unchecked; confirm hasBox first.
   */
  public final FootnoteText getShape() {
    if(content instanceof FootnoteText) {
      return (FootnoteText) content;
    }
    if(content instanceof Wrapper) {
      return (FootnoteText) ((Wrapper) content).getElement();
    }
    return null;
  }

  /**
   * For a Wrapper this returns the wrapper's link marker, not its inner element.
   */
  public final LinkMarker getGlyphs() {
    if(content instanceof LinkMarker) {
      return (LinkMarker) content;
    }
    if(content instanceof Wrapper) {
      return ((Wrapper) content).getStyle();
    }
    return null;
  }

  public final List<LineItem> getItems() {
    return items;
  }

  final void addItem(final LineItem item) {
    items.add(item);
  }

  final int getLength() {
    var length = 0;
    for(var item : items) {
      length += item.getLength();
    }
    return length;
  }

  public final float getWidth() {
    var width = 0f;
    for(var item : items) {
      width += item.getWidth();
    }
    return width;
  }

  /**
   * Leaves out FixedSpacerElement items; getBounds uses the same rule for its width.
   */
  public final float getVisibleWidth() {
    var width = 0f;
    for(var item : items) {
      if(!(item instanceof FixedSpacerElement)) {
        width += item.getWidth();
      }
    }
    return width;
  }

  /**
   * With includeRepeats false, RepeatedSpace runs are skipped, giving the width of everything
   * except spaces.
   */
  final float measureWidth(final boolean includeRepeats) {
    var width = 0f;
    for(var item : items) {
      if(!includeRepeats && item instanceof RepeatedSpace) {
        continue;
      }
      width += item.getWidth();
    }
    return width;
  }

  /**
   * Sums RepeatedSpace counts, e.g. items [text, 2 spaces, text, 1 space] give 3, or 2 with
   * ignoreLast. On an empty list the bound is 0 or -1, so the loop doesn't run and the result is
   * 0.
   */
  final int countSpaces(final boolean ignoreLast) {
    var count = 0;
    var last = items.size() - (ignoreLast ? 1 : 0);
    for(var i = 0; i < last; i++) {
      var item = items.get(i);
      if (item instanceof RepeatedSpace) {
        count += ((RepeatedSpace) item).getCount();
      }
    }
    return count;
  }

  /**
   * Sets the per-space width of each run; because RepeatedSpace multiplies by its count, a run of
   * 3 given 2.5 then measures 7.5.
   */
  final void stretchSpaces(final float width) {
    for(var item : items) {
      if(item instanceof RepeatedSpace) {
        item.setWidth(width);
      }
    }
  }

  /**
   * Inserting at index 0 puts the spacer before all content.
   */
  final void indent(final float indent) {
    items.add(0, new SpacerElement(indent));
  }

  /**
   * Removes only the last item, and only when it prints as empty or is a spacer or space run;
   * earlier trailing blanks stay. The literal is the receiver of equals, so an item whose toString
   * is null still compares.
   */
  final void trimTrailing() {
    if(!items.isEmpty()) {
      var i = items.size() - 1;
      var item = items.get(i);
      if(""
          .equals(item.toString())
          || item instanceof SpacerElement
          || item instanceof RepeatedSpace) {
        items.remove(i);
      }

    }
  }

  /**
   * Height comes from the context font size and width from the visible items. For example, x 10,
   * width 50 and size 12 give (10, y) to (60, y + 12).
   */
  public final PdfRectangle getBounds(final float x, final float y) {
    var width = 0f;
    for(var item : items) {
      if(!(item instanceof FixedSpacerElement)) {
        width += item.getWidth();
      }
    }
    return new PdfRectangle(x, y, x + width, y + context.getFontSize());
  }

  /**
   * Each TextRun contributes its text and each RepeatedSpace a single space whatever its count;
   * other items add nothing.
   */
  @Override
  public final String toString() {
    var builder = new StringBuilder();
    for(var item : items) {
      if(item instanceof TextRun) {
        builder.append(item);
      } else if(item instanceof RepeatedSpace) {
        builder.append(" ");
      }
    }
    return builder.toString();
  }
}
