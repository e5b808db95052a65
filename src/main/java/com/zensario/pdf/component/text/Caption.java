package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.block.BackgroundImage;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.component.floating.FloatingImage;
import com.zensario.pdf.component.table.TableLayout;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.theme.Border;
import com.zensario.theme.PropertyType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.WritingMode;

import java.awt.Color;

/**
 A caption for one of the following:
 <ul>
 <li/> table caption
 <li/> code caption
 <li/> image caption
 </ul>
 */
public final class Caption extends Paragraph {
  private final String anchorName;
  private final String linkName;
  private final CaptionType type;

  private Color color;

  /**
   Constructor creates a {@code Caption} within the {@code Paragraph} class bounds.

   @param anchorName optional destination/anchor name within PDF
   @param linkName optional link name associated with anchor
   @param label label text is the caption label
   @param type caption type
   */
  public Caption(String anchorName, String linkName, String label, CaptionType type) {
    super(label);
    this.anchorName = anchorName;
    this.linkName = linkName;
    this.type = type;
  } // end ctor(String, String, String, CaptionType)

  /**
   {@inheritDoc}

   @see com.zensario.pdf.element.Paragraph#init()
   */
  @Override
  protected final void init() {
    // The style key is derived from the type, for example TABLE gives "table_caption".
    setStyle(lookupStyle(this.type.toString().toLowerCase() + "_caption"));
  } // end init()

  /**
   Determines whether to put caption on top.

   @return {@code true} if caption should be set on top; {@code false} otherwise
   */
  public final boolean isCaptionOnTop() {
    // The caption side is read from the owner element's style (for example "table"), not from the
    // caption style.
    return "top".equals(lookupStyle(this.type.toString().toLowerCase()).getStyle().getProperty(PropertyType.CAPTION_SIDE));
  } // end isCaptionOnTop()

  /**
   {@inheritDoc}

   @see com.zensario.pdf.element.Paragraph#layoutContent(float)
   */
  @Override
  protected final void layoutContent(float width) {
    // adjust to padding and push to next page as needed
    ComputedStyle style = getStyle();
    float top = style.getPaddingTop();
    float right = style.getPaddingRight();
    float bottom = style.getPaddingBottom();
    float left = style.getPaddingLeft();

    ContentComponent nextSibling;
    // If the following image or table would not fit beneath the caption, the page is flushed first
    // so the two stay together.
    if ((nextSibling = getNext()) instanceof FloatingImage || nextSibling instanceof TableLayout) { // verify that image will fit on page
      if (!nextSibling.accept(this.layout.getCurrentY() - measureSpace(width) - top - bottom - Math.max(
          getSpaceAfter(), nextSibling.getSpaceBefore()), width)) {
        this.layout.flushPage(); // push both caption and table/image to next page
      }
    }

    // add marks for border and fill with its color
    Border border;
    if ((border = style.getBorders()) != Border.EMPTY) {
      this.color = border.getColor();
    }
    BoxModel box = new BoxModel();
    box.setX(this.layout.getCurrentX());
    box.setWidth(width);
    box.setFirstPage(this.layout.getPage());
    box.setY(this.layout.getCurrentY());

    // set caption
    if (top > 0 || left > 0) {
      // The cursor moves right by the left padding and down by the top padding before the text is
      // laid out.
      this.layout.moveBy(left, -top);
    }

    NumberingContext ctx = NumberingContext.currentContext();
    // The writing mode is set only while the text is laid out. The finally block restores it even
    // if layout throws.
    try {
      // update writing mode on Context
      ctx.setWritingMode(
          (this.type == CaptionType.IMAGE) ? WritingMode.IMAGE :
          (this.type == CaptionType.TABLE) ? WritingMode.TABLE :
          (this.type == CaptionType.CODE) ? WritingMode.CODE : null
      );

      // layout the caption content
      super.layoutContent(width - left - right);
    }
    finally {
      ctx.resetWritingMode(); // reset to default mode
    }

    // reset caption position and render border
    if (left > 0 || bottom > 0) {
      // This undoes the left indent and adds the bottom padding below the text.
      this.layout.moveBy(-left, -bottom); // right back to where modified from top
    }

    // paint border and background (if either exists)
    box.setLastPage(this.layout.getPage());
    box.setEndOffset(this.layout.getCurrentY());
    // When no border is set, this.color keeps any value from an earlier layout.
    if (border != Border.EMPTY) {
      BorderPainter painter = new BorderPainter(this.layout.getPageContext(), box, border);
      painter.setBackground(new BackgroundImage(this.layout.getDocument(), style, this.color));
      painter.paintAll();
    }

    // create an anchor for a possible link off this caption
    getText();
    // An anchor is created on every layout; it is also registered under linkName only when one is
    // given.
    Destination anchor = this.layout.createAnchor(this.anchorName);
    if (this.linkName != null) {
      this.layout.getDocument().getContentStream().registerDestination(this.linkName, anchor);
    }
  } // end layoutContent(float)
}
