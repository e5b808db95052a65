/*
 * Lays out a headline paragraph that is kept on the same page as the component after it, with its
 * own padding, border and background. The usable width is narrowed by any float area beside the
 * cursor. Before any text is placed, the code asks the next component whether it still fits below
 * the headline. If it does not, the page is flushed and the whole layout runs again once. The text
 * is then laid out inside the padding, and the border is painted over the box that spans from the
 * first page to the last.
 */
package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.FloatArea;
import com.zensario.pdf.component.block.BackgroundImage;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.Border;

import java.awt.Color;

public final class HeadlineBlock
    extends Paragraph {

  /**
   * Set after the one page break this headline may force, so the keep-with-next check never runs
   * again for this instance.
   */
  private boolean overflowed;

  public HeadlineBlock(String text) {
    super(text);
  }

  @Override
  protected final void init() {
    super.init();
    setStyle(lookupStyle("headline"));
  }

  @Override
  protected final void layoutContent(float width) {
    float originalWidth = width;
    float floatIndent = 0;
    FloatArea fa = layout.getFloatArea();
    // A left float moves the pen right and narrows the width, and a right float only narrows it;
    // floatIndent records the shift so it can be undone.
    if (fa.isCursorInside()) {
      if (fa.isLeft()) {
        floatIndent = fa.getWidth();
        width -= floatIndent;
        layout.moveBy(floatIndent, 0);
      }
      else {
        width -= fa.getWidth();
      }
    }

    try {
      ComputedStyle s = getStyle();
      float paddingTop = s.getPaddingTop();
      float paddingRight = s.getPaddingRight();
      float paddingBottom = s.getPaddingBottom();
      float paddingLeft = s.getPaddingLeft();
      ContentComponent next = getNext();
      if (!overflowed && next != null) {
        // Vertical space left once the headline and its padding are placed, with y falling down
        // the page: for example currentY 100, measured text 30 and padding 5 + 5 leave 60.
        float space = layout.getCurrentY() - measureSpace(width) - paddingTop - paddingBottom;
        float minSpace = Math.max(getSpaceAfter(), next.getSpaceBefore());
        float maxSpace = next.getAvailableWidth(layout.getPageContext().getContentWidth());
        // The next component is offered the space left after the larger of the two gaps (with a
        // gap of 12, that is 48), plus the width it would get from the page content width.
        if (!next.accept(space - minSpace, maxSpace)) {
          clearLines();
          // The page flush keeps the pen's offset, so the float indent is undone first.
          layout.moveBy(-floatIndent, 0);
          floatIndent = 0;
          layout.flushPage();
          overflowed = true;
          // Runs again with the unreduced width because the float may not reach onto the new page;
          // overflowed stops any further break.
          layoutContent(originalWidth);
          return;
        }
      }
      Border border = s.getBorders();
      Color bgColor = null;
      if (border != Border.EMPTY) {
        bgColor = border.getColor();
      }
      BoxModel box = new BoxModel();
      box.setX(layout.getCurrentX());
      box.setWidth(width);
      box.setFirstPage(layout.getPage());
      box.setY(layout.getCurrentY());

      // The box origin is taken before this move, so the text starts inside the top and left
      // padding while the border still encloses it.
      if (paddingTop > 0 || paddingLeft > 0) {
        layout.moveBy(paddingLeft, -paddingTop);
      }
      super.layoutContent(width - paddingLeft - paddingRight);
      // Undoes the left shift and adds the bottom padding, so the end offset taken next includes
      // it.
      if (paddingLeft > 0 || paddingBottom > 0) {
        layout.moveBy(-paddingLeft, -paddingBottom);
      }

      box.setLastPage(layout.getPage());
      box.setEndOffset(layout.getCurrentY());

      // The border can only be painted now, because the last page and the end offset are known
      // only after the content is laid out.
      if (border != Border.EMPTY) {
        BorderPainter p = new BorderPainter(layout.getPageContext(), box, border);
        p.setBackground(new BackgroundImage(layout.getDocument(), s, bgColor));
        p.paintAll();
      }
    }
    finally {
      // Runs on the normal path and on exceptions, restoring the pen; the page-break path zeroes
      // floatIndent first, so the shift is never undone twice.
      if (floatIndent != 0) {
        layout.moveBy(-floatIndent, 0);
      }
    }
  }
}
