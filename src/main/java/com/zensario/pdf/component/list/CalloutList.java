/*
 * A paragraph that takes its text style from "callout_list1" and its spacing and indentation from
 * the "callout_list" style, both looked up in init. The left and right margins of that style
 * always add to the indentation, and the enable methods make its top and bottom margins lower
 * bounds on the spacing. The indentation getters read calloutStyle on every call and the spacing
 * getters do once enabled, so init must run before them.
 */
package com.zensario.pdf.component.list;

import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;

public final class CalloutList extends Paragraph {

  private ComputedStyle calloutStyle;
  private boolean topMinimumEnabled;
  private boolean bottomMinimumEnabled;

  public CalloutList(String text) { super(text); }

  public final void enableTopMinimum() { topMinimumEnabled = true; }

  public final void enableBottomMinimum() { bottomMinimumEnabled = true; }

  @Override
  protected final void init() {
    calloutStyle = lookupStyle("callout_list");

    setStyle(lookupStyle("callout_list1"));
  }

  @Override
  public final float getSpaceBefore() {
    // Raises the space above to the callout style's top margin once enabled.
    float height = super.getSpaceBefore();
    if (topMinimumEnabled) {
      return Math.max(height, calloutStyle.getMarginTop());
    }
    return height;
  }

  @Override
  protected final float getRightIndentation() {
    // The callout style's right margin is added to the right indentation.
    return calloutStyle.getMarginRight() + super.getRightIndentation();
  }

  @Override
  public final float getSpaceAfter() {
    float height = super.getSpaceAfter();
    // Example: a space after of 4 and a bottom margin of 10 gives 10.
    if (bottomMinimumEnabled) {
      return Math.max(height, calloutStyle.getMarginBottom());
    }
    return height;
  }

  @Override
  protected final float getIndentation() {
    return calloutStyle.getMarginLeft() + super.getIndentation();
  }
}
