/*
 * Draws a block's background fill, background image and border sides across every page the block
 * spans. The constructor copies the page area's content limits and the box geometry from a
 * BoxModel. paint walks from the first page through getNext to the last, computes each page's
 * vertical slice and hands it to paintCell. The top border is drawn only on the first page and the
 * bottom border only on the last, unless noBottomSet is given. Corner radii are kept only on outer
 * corners. A double border is drawn as two solid lines, each a third of the border width.
 */
package com.zensario.pdf.component.block;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.Border;
import com.zensario.theme.BorderRadius;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.Side;

public final class BorderPainter {
  private final PageArea layout;

  /**
   * Slice top used on continuation pages, plus 5.
   */
  private final float contentTop;

  /**
   * Slice bottom used on middle pages that have no footnote top.
   */
  private final float contentBottom;

  private final float x;

  private final float width;

  private final Page firstPage;

  private final float y;

  private final Page lastPage;

  /**
   * Y on lastPage where the block ends.
   */
  private final float endOffset;

  private final Border boxStyle;

  private BackgroundImage background;

  /**
   * When set, borders go to the stroke stream instead of the color stream.
   */
  private boolean outer;

  /**
   * When set, the fill goes to the text stream instead of the border stream.
   */
  private boolean overlay;

  public BorderPainter(PageArea layout, BoxModel pBlock, Border styles) {
    this.layout = layout;
    contentTop = layout.getContentTop();
    contentBottom = layout.getContentBottom();
    x = pBlock.getX();
    width = pBlock.getWidth();
    firstPage = pBlock.getFirstPage();
    y = pBlock.getY();
    lastPage = pBlock.getLastPage();
    endOffset = pBlock.getEndOffset();
    boxStyle = styles;
  }

  public final void setOuter() {
    this.outer = true;
  }

  public final void setOverlay() {
    this.overlay = true;
  }

  public final void setBackground(BackgroundImage background) {
    this.background = background;
  }

  public final void paintAll() {
    paint(false);
  }

  public final void paint(boolean noBottomSet) {
    // x is rebased against the first page's top position and re-offset by each page's own, so
    // pages with different positions shift the box.
    float pos = x - layout.getTopPosition(firstPage);
    float cx;
    float ch;
    Page page = firstPage;
    do {
      // Slice top: the recorded y on the first page, contentTop + 5 on later pages; height passed
      // on is cx - ch.
      cx = (page == firstPage) ? y : (contentTop + 5);
      // The last page ends at the recorded end offset; other pages end at their footnote top
      // minus 5 if set, else at the content bottom.
      ch = (page == lastPage) ? endOffset : ((page.hasFootnoteTop()) ? page.getFootnoteTop() - 5 : contentBottom);
      paintCell(page, pos + layout.getTopPosition(page), cx, width, cx - ch, noBottomSet);
    } while (page != lastPage && (page = page.getNext()) != null);
  }

  private void paintCell(Page page, float x, float y, float width, float height, boolean noBottomSet) {
    GraphicsWriter stroke = (outer) ? page.getContentsStroke() : page.getContentsColor();
    GraphicsWriter canvas = (overlay) ? page.getContentsText() : stroke;
    // Radii are zeroed on corners that fall on a page break.
    BorderRadius radius = resolveInsets(page);
    // background fill
    if (boxStyle.getColor() != null) {
      paintFrame(x, y, width, height, canvas, radius);
    }
    // The background image is painted only on the first page, at that page's slice.
    if (background != null && page == firstPage) {
      background.paint(page, x, y, width, height);
    }
    // top
    BorderSide side = boxStyle.getTop();
    if (side != null && page == firstPage) {
      // The top line is extended by half of each side border's width less 0.5, to cover the
      // corners; a left border 2.5 wide gives an inset of 1.0.
      float leftInset = 0;
      float rightInset = 0;
      if (boxStyle.getLeft() != null) {
        leftInset = (boxStyle.getLeft().getWidth() - 0.5f) / 2;
      }
      if (boxStyle.getRight() != null) {
        rightInset = (boxStyle.getRight().getWidth() - 0.5f) / 2;
      }
      paintTop(stroke, x - leftInset, y, width + leftInset + rightInset, side, radius);
    }
    // right
    side = boxStyle.getRight();
    if (side != null) {
      paintRight(stroke, x + width, y, height, side, radius);
    }
    // bottom
    side = boxStyle.getBottom();
    float leftInset = 0;
    float rightInset = 0;
    if (side != null && (page == lastPage || noBottomSet)) {
      if (boxStyle.getLeft() != null) {
        leftInset = (boxStyle.getLeft().getWidth() - 0.5f) / 2;
      }
      if (boxStyle.getRight() != null) {
        rightInset = (boxStyle.getRight().getWidth() - 0.5f) / 2;
      }
      // On a non-last page with noBottomSet, the shared BorderSide is switched to DASHED for this
      // one call and restored afterwards.
      if (noBottomSet && page != lastPage) {
        BorderStyleType borderStyle = side.getBorderStyle();
        side.setBorderStyle(BorderStyleType.DASHED);
        stroke.drawBorderSide(x - leftInset, y - height, width + leftInset + rightInset, side, radius);
        side.setBorderStyle(borderStyle);
      } else {
        paintBottom(stroke, x - leftInset, y - height, width + leftInset + rightInset, side, radius);
      }
    }
    // left
    side = boxStyle.getLeft();
    if (side != null) {
      paintLeft(stroke, x, y, height, side, radius);
    }
  }

  private void paintFrame(float x, float y, float width, float height, GraphicsWriter canvas, BorderRadius radius) {
    BorderSide side;
    // Each double side enlarges the fill by a sixth of its width outward; a double top 6 wide
    // raises y and adds height by 1.
    if (boxStyle.hasTop() && (side = boxStyle.getTop()).isDouble()) {
      float step = side.getWidth() / 6;
      y += step;
      height += step;
    }
    if (boxStyle.hasBottom() && (side = boxStyle.getBottom()).isDouble()) {
      height += side.getWidth() / 6;
    }
    if (boxStyle.hasLeft() && (side = boxStyle.getLeft()).isDouble()) {
      float step = side.getWidth() / 6;
      x -= step;
      width += step;
    }
    if (boxStyle.hasRight() && (side = boxStyle.getRight()).isDouble()) {
      width += side.getWidth() / 6;
    }

    canvas.fillRoundedRect(x, y, width, height, boxStyle.getColor(), radius);
  }

  private void paintTop(GraphicsWriter stroke, float x, float y, float size, BorderSide side, BorderRadius radius) {
    if (side.isDouble()) {
      // For width 6 the outer line is drawn 2 thick at y + 2 and the inner one at y - 2.
      float offset = (side.getWidth() / 3);
      float shifting = y + offset;
      BorderSide border = new BorderSide(side.getColor(), offset, BorderStyleType.SOLID, Side.TOP);
      stroke.drawBorderSide(x, shifting, size, border, radius);
      shifting += -offset * 2;
      // Left & Right side
      if (boxStyle.hasLeft() && (side = boxStyle.getLeft()).isDouble()) {
        float delta = side.getWidth() * 2 / 3;
        x += delta;
        size -= delta;
      }
      if (boxStyle.hasRight() && (side = boxStyle.getRight()).isDouble()) {
        float delta = side.getWidth() * 2 / 3;
        size -= delta;
      }
      stroke.drawBorderSide(x, shifting, size, border, radius);
    } else {
      stroke.drawBorderSide(x, y, size, side, radius);
    }
  }

  private void paintBottom(GraphicsWriter stroke, float x, float y, float size, BorderSide side, BorderRadius radius) {
    if (side.isDouble()) {
      float offset = (side.getWidth() / 3);
      // Mirror of paintTop: the outer line lies below y and the inner one above it.
      float shifting = y - offset;
      BorderSide border = new BorderSide(side.getColor(), offset, BorderStyleType.SOLID, Side.BOTTOM);
      stroke.drawBorderSide(x, shifting, size, border, radius);
      shifting += offset * 2;
      // Left & Right side
      if (boxStyle.hasLeft() && (side = boxStyle.getLeft()).isDouble()) {
        float delta = side.getWidth() * 2 / 3;
        x += delta;
        size -= delta;
      }
      if (boxStyle.hasRight() && (side = boxStyle.getRight()).isDouble()) {
        float delta = side.getWidth() * 2 / 3;
        size -= delta;
      }
      stroke.drawBorderSide(x, shifting, size, border, radius);
    } else {
      stroke.drawBorderSide(x, y, size, side, radius);
    }
  }

  private void paintLeft(GraphicsWriter stroke, float x, float y, float size, BorderSide side, BorderRadius radius) {
    // Top & Bottom
    if (boxStyle.hasTop()) {
      BorderSide base = boxStyle.getTop();
      float baseWidth = base.getWidth();
      if (base.isDouble() && side.isDouble()) {
        float delta = baseWidth / 3 / 2;
        y += delta;
        size += delta;
      } else {
        y -= baseWidth / 2;
        size -= baseWidth / 2;
      }
    }
    // The same rule trims or extends the bottom end against the bottom border.
    if (boxStyle.hasBottom()) {
      BorderSide base = boxStyle.getBottom();
      float baseWidth = base.getWidth();
      if (base.isDouble() && side.isDouble()) {
        size += baseWidth / 3 / 2;
      } else {
        size -= baseWidth / 2;
      }
    }
    if (side.isDouble()) {
      float offset = side.getWidth() / 3;
      // The outer line lies left of x and the inner one right of it; the inner line is shortened
      // by two thirds of a double top and a double bottom.
      float shifting = x - offset;
      BorderSide border = new BorderSide(side.getColor(), offset, BorderStyleType.SOLID, Side.LEFT);
      stroke.drawBorderSide(shifting, y, size, border, radius);
      shifting += offset * 2;
      if (boxStyle.hasTop() && (side = boxStyle.getTop()).isDouble()) {
        float delta = side.getWidth() * 2 / 3;
        y -= delta;
        size -= delta;
      }
      if (boxStyle.hasBottom() && (side = boxStyle.getBottom()).isDouble()) {
        size -= side.getWidth() * 2 / 3;
      }
      stroke.drawBorderSide(shifting, y, size, border, radius);
    } else {
      stroke.drawBorderSide(x, y, size, side, radius);
    }
  }

  private void paintRight(GraphicsWriter stroke, float x, float y, float size, BorderSide side, BorderRadius radius) {
    // Top & Bottom
    if (boxStyle.hasTop()) {
      BorderSide base = boxStyle.getTop();
      float baseWidth = base.getWidth();
      if (base.isDouble() && side.isDouble()) {
        float delta = baseWidth / 3 / 2;
        y += delta;
        size += delta;
      } else {
        y -= baseWidth / 2;
        size -= baseWidth / 2;
      }
    }
    if (boxStyle.hasBottom()) {
      BorderSide base = boxStyle.getBottom();
      float baseWidth = base.getWidth();
      if (base.isDouble() && side.isDouble()) {
        size += baseWidth / 3 / 2;
      } else {
        size -= baseWidth / 2;
      }
    }
    if (side.isDouble()) {
      float offset = side.getWidth() / 3;
      // Mirror of paintLeft: the outer line lies right of x.
      float shifting = x + offset;
      BorderSide border = new BorderSide(side.getColor(), offset, BorderStyleType.SOLID, Side.RIGHT);
      stroke.drawBorderSide(shifting, y, size, border, radius);
      shifting += -offset * 2;
      if (boxStyle.hasTop() && (side = boxStyle.getTop()).isDouble()) {
        float delta = side.getWidth() * 2 / 3;
        y -= delta;
        size -= delta;
      }
      if (boxStyle.hasBottom() && (side = boxStyle.getBottom()).isDouble()) {
        size -= side.getWidth() * 2 / 3;
      }
      stroke.drawBorderSide(shifting, y, size, border, radius);
    } else {
      stroke.drawBorderSide(x, y, size, side, radius);
    }
  }

  /**
   * The top corners keep their radius only on the first page and the bottom corners only on the
   * last; a one-page block keeps all four.
   */
  private BorderRadius resolveInsets(Page page) {
    BorderRadius styleRadius = boxStyle.getRadius();
    float topLeft = (page == firstPage) ? styleRadius.getTopLeft() : 0;
    float topRight = (page == firstPage) ? styleRadius.getTopRight() : 0;
    float bottomRight = (page == lastPage) ? styleRadius.getBottomRight() : 0;
    float bottomLeft = (page == lastPage) ? styleRadius.getBottomLeft() : 0;
    return new BorderRadius(topLeft, topRight, bottomRight, bottomLeft);
  }

}
