/*
 * Lays out a styled block of child components and paints its border and background. It narrows the
 * width beside an active float, and starts a new page if the top padding, top border and two lines
 * would not fit. It then places each child inside the padding, using the larger of adjacent
 * spacings between children. It records the block's start and end in a BoxModel for BorderPainter.
 * Painters collected from children run last. The tag chosen at construction drives the style
 * lookup in init.
 */
package com.zensario.pdf.component.block;

import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.FloatArea;
import com.zensario.pdf.component.floating.FloatingImage;
import com.zensario.pdf.element.Painter;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;
import com.zensario.theme.StyleType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class BlockContainer extends ContentComponent {
  private final String tagName; // For style lookup when init()

  private ContentComponent[] children;

  private Color backgroundColor;

  private List<Painter> finishers;

  public BlockContainer(StyleType styleType, ContentComponent... children) {
    // The enum name, lowercased, becomes the tag used for style lookup.
    this(styleType.toString().toLowerCase(), children);
  }

  public BlockContainer(String tag, ContentComponent... children) {
    // A "code" tag looks up its style under "code_block".
    tagName = ("code".equals(tag)) ? "code_block" : tag;
    setChildren(children);
  }

  protected final String getTagName() {
    return tagName;
  }

  @Override
  protected void init() {
    setStyle(lookupStyle(tagName));
  }

  /**
   * Each child gets this container as parent; ListBlock calls this again during layout to replace
   * the children.
   */
  protected final void setChildren(ContentComponent... children) {
    this.children = children;
    for (ContentComponent child : this.children) {
      child.setParent(this);
    }
  }

  @Override
  protected void layoutContent(float width) {
    FloatArea floatArea = layout.getFloatArea();
    float displacement = 0;
    // A left float shifts the cursor right by its width, and the shift is undone after painting; a
    // right float only narrows the width.
    if (floatArea.isCursorInside()) {
      if (floatArea.isLeft()) {
        displacement = floatArea.getWidth();
        width -= displacement;
        layout.moveBy(displacement, 0);
      } else {
        width -= floatArea.getWidth();
      }
    }

    ComputedStyle style = getStyle();
    Border borders = style.getBorders();

    // We try to predict if the block can fit in the page or not
    float required = style.getPaddingTop();
    if (borders != Border.EMPTY) {
      // The border color doubles as the strip color for the background image and as the color
      // given to floating image children.
      backgroundColor = borders.getColor();
      BorderSide bTop = borders.getTop();
      if (bTop != null) {
        required += bTop.getWidth();
      }
    }
    // plus two lines
    required += 2 * style.getLineHeight();
    // Example: padding top 4, top border 1, line height 12 gives required 29; if that does not
    // fit, layout moves to a new page first.
    if (layout.cannotFit(required)) {
      layout.takePageWithSpacing(true);
    }
    // Start position and page are captured before padding is applied, so the border encloses the
    // padding.
    BoxModel pBlock = new BoxModel();
    pBlock.setX(layout.getCurrentX());
    pBlock.setWidth(width);
    pBlock.setFirstPage(layout.getPage());
    pBlock.setY(layout.getCurrentY());

    float paddingTop = style.getPaddingTop();
    float paddingRight = style.getPaddingRight();
    float paddingBottom = style.getPaddingBottom();
    float paddingLeft = style.getPaddingLeft();
    if (paddingTop > 0 || paddingLeft > 0) {
      layout.moveBy(paddingLeft, -paddingTop);
    }
    float currentWidth = width - paddingLeft - paddingRight;
    ContentComponent previous = null;
    for (ContentComponent child : this.children) {
      // Children are marked done before placing.
      child.markDone();
      if (previous != null) {
        // Vertical gap is the larger of the previous child's space after and this child's space
        // before.
        float margin = Math.max(previous.getSpaceAfter(), child.getSpaceBefore());
        layout.moveBy(0, -margin);
      }
      child.setLayout(layout);
      // Only FloatingImage children receive the block's color.
      if (backgroundColor != null && child instanceof FloatingImage) {
        ((FloatingImage) child).setColor(backgroundColor);
      }
      child.placeIn(currentWidth);
      previous = child;

      List<Painter> childPainters = child.getElements();
      if (childPainters != null) {
        if (finishers == null) {
          finishers = new ArrayList<Painter>();
        }
        finishers.addAll(childPainters);
      }
    }
    if (paddingLeft > 0 || paddingBottom > 0) {
      layout.moveBy(-paddingLeft, -paddingBottom);
    }

    pBlock.setLastPage(layout.getPage());
    pBlock.setEndOffset(layout.getCurrentY());
    // Borders and the background image are painted only when the style has borders; a box with no
    // borders gets neither.
    if (borders != Border.EMPTY) {
      BorderPainter painter = new BorderPainter(layout.getPageContext(), pBlock, borders);
      BackgroundImage image = new BackgroundImage(layout.getDocument(), style, backgroundColor);
      // A top-level "box" block paints its fill and image on the text stream rather than the color
      // stream.
      if ("box".equals(tagName) && !(getParent() instanceof BlockContainer)) {
        painter.setOverlay();
        image.setOnTop();
      }
      painter.setBackground(image);
      painter.paintAll();
    }
    if (displacement != 0) {
      layout.moveBy(-displacement, 0);
    }
    // Child painters run after the border is painted.
    if (finishers != null) {
      for (Painter painter : finishers) {
        painter.paint();
      }
    }
  }

  @Override
  public final boolean accept(float y, float availableWidth) {
    return PdfUtils.firstLineFits(this, y);
  }

}
