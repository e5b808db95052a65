/*
 * A paragraph whose spacing and indentation come from a term style named at construction, as in
 * the callout list, except that the style is looked up lazily so the getters also work before
 * init. When the paragraph's own style name ends in "_term", layout keeps it with the next
 * component by flushing to a new page until that component fits after it.
 */
package com.zensario.pdf.component.list;

import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.style.ComputedStyle;

public final class DefinitionList extends Paragraph {

  private ComputedStyle termStyle;
  private final String termStyleName;
  private boolean topMinimumEnabled;
  private boolean bottomMinimumEnabled;

  public DefinitionList(String text, ComputedStyle parentStyle, String termStyleName) {
    super(text, parentStyle);
    this.termStyleName = termStyleName;
  }

  public final void enableTopMinimum() { topMinimumEnabled = true; }

  public final void enableBottomMinimum() { bottomMinimumEnabled = true; }

  @Override
  protected final void init() { getTermStyle(); }

  /**
   * Cached after the first lookup; a null result is looked up again on the next call.
   */
  private ComputedStyle getTermStyle() {
    if (termStyle == null) {
      termStyle = lookupStyle(termStyleName);
    }
    return termStyle;
  }

  @Override
  protected final void layoutContent(float top) {
    ContentComponent sibling;
    // a term starts a new page while the component after it does not fit behind it
    while (getStyle().getStyle().getName().endsWith("_term") && ((sibling = getNext()) != null)) {
      ComputedStyle style;
      float paddingTop = (style = getStyle()).getPaddingTop();
      float paddingBottom = style.getPaddingBottom();
      // Room left below this paragraph: current y less the space measured for it from top and its
      // vertical padding.
      float remaining = layout.getCurrentY() - measureSpace(top) - paddingTop - paddingBottom;
      // The gap counts once, as the larger of the two spacings; with 100 left, a space after of 6
      // and a space before of 10, the sibling is tested against 90.
      if (sibling.accept(remaining - Math.max(getSpaceAfter(), sibling.getSpaceBefore()), sibling.getAvailableWidth(layout.getPageContext().getContentWidth()))) {
        break;
      }
      clearLines();
      layout.flushPage();
    }
    super.layoutContent(top);
  }

  @Override
  public final float getSpaceBefore() {
    float height = super.getSpaceBefore();
    if (topMinimumEnabled) {
      return Math.max(height, getTermStyle().getMarginTop());
    }
    return height;
  }

  @Override
  protected final float getRightIndentation() {
    return getTermStyle().getMarginRight() + super.getRightIndentation();
  }

  @Override
  public final float getSpaceAfter() {
    float height = super.getSpaceAfter();
    if (bottomMinimumEnabled) {
      return Math.max(height, getTermStyle().getMarginBottom());
    }
    return height;
  }

  @Override
  protected final float getIndentation() {
    return getTermStyle().getMarginLeft() + super.getIndentation();
  }
}
