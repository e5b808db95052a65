package com.zensario.pdf.component.text;

import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.FloatArea;
import com.zensario.pdf.component.block.BackgroundImage;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.interactive.Destination;
import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.Border;
import com.zensario.theme.numbering.NumberingContext;

import java.awt.Color;

/**
 A paragraph that also creates an outline entry.
 */
public final class OutlineEntry extends Paragraph {
  private final String anchorName;
  private final OutlineType outlineType;
  private final String subtitle;
  private final String author;
  private String destination;

  private Color color;
  private boolean pushed; // set once the entry has been pushed to the next page

  /**
   Constructor.

   @param anchorName name of the destination created for the entry
   @param destination name under which the created destination is registered
   @param text entry text
   @param outlineType type of TOC
   */
  public OutlineEntry(String anchorName, String destination, String text, OutlineType outlineType) {
    this(anchorName, text, outlineType, null, null);
    // The destination is assigned after the delegated constructor has run. Entries built through
    // the other constructor leave it null.
    this.destination = destination;
  } // end ctor(String, String, String, OutlineType)

  /**
   Constructor.

   @param anchorName name of the destination created for the entry
   @param text text to display for entry
   @param outlineType type of TOC
   @param subtitle subtitle for the outline entry
   @param author author for the outline entry
   */
  public OutlineEntry(String anchorName, String text, OutlineType outlineType, String subtitle, String author) {
    super(text);

    this.anchorName = anchorName;
    this.outlineType = outlineType;
    this.subtitle = subtitle;
    this.author = author;

  } // end ctor(String, String, OutlineType, String, String)

  /**
   {@inheritDoc}

   @see com.zensario.pdf.element.Paragraph#init()
   */
  @Override
  protected final void init() {
    // lookup style by outline type; chapters use "chapter_title"
    String styleKey = this.outlineType.toString().toLowerCase();
    if (this.outlineType == OutlineType.CHAPTER) {
      // Chapters use "chapter_title"; other types use their lowercase name.
      styleKey = "chapter_title";
    }

    super.setStyle(this.lookupStyle(styleKey));
  } // end init()

  /**
   Determines whether the outline type is a title level.

   @return {@code true} if the outline type is a title level; otherwise, {@code false}.
   */
  public final boolean isTitleLevel() {
    return this.outlineType != null && this.outlineType.isTitle();
  } // end isTitleLevel()

  /**
   {@inheritDoc}

   @see com.zensario.pdf.element.Paragraph#layoutContent(float)
   */
  @Override
  protected final void layoutContent(float width) {
    // The numbering counter is incremented before the visibility check, so hidden title entries
    // still advance the numbering. It is not incremented again on the re-layout after a page push.
    NumberingContext.currentContext().getPdfIndents().setIndent(this.outlineType);

    if (this.isVisible()) {
      // adjust height if there are floats in effect
      float floatWidth = 0;
      FloatArea floats = this.layout.getFloatArea();
      // A left float takes away width and shifts the cursor, and that shift is undone at the end.
      // A right float only takes away width.
      if (floats.isCursorInside()) {
        if (floats.isLeft()) {
          width -= (floatWidth = floats.getWidth());
          this.layout.moveBy(floatWidth, 0); // we'll reset below
        }
        else { // right float
          width -= floats.getWidth();
        }
      }

      // adjust to padding and push to next page as needed
      ComputedStyle style = getStyle();
      float top = style.getPaddingTop();
      float right = style.getPaddingRight();
      float bottom = style.getPaddingBottom();
      float left = style.getPaddingLeft();

      ContentComponent nextSibling = this.getNext();
      // The pushed flag allows only one page push, so an entry that still does not fit on the new
      // page cannot recurse forever.
      if (!this.pushed && nextSibling != null) {
        // determine whether there is room on page
        if (!nextSibling.accept(this.layout.getCurrentY() - measureSpace(width) - top - bottom - Math.max(
            this.getSpaceAfter(), nextSibling.getSpaceBefore()), nextSibling.getAvailableWidth(
            this.layout.getPageContext().getContentWidth()))) {
          // undo the float adjustment
          if (floats.isCursorInside()) {
            if (floats.isLeft()) {
              float tempFloatWidth = floats.getWidth();
              width += tempFloatWidth;
              this.layout.moveBy(-tempFloatWidth, 0);
            }
            else { // right float
              width += floats.getWidth();
            }
          }

          super.clearLines();

          this.layout.flushPage(); // push both entry and its next sibling to next page
          this.pushed = true;

          // lay out again on the new page
          this.layoutContent(width);
          // The recursive call has already added the outline and destination, so returning here
          // avoids adding them twice.
          return;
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

      // apply padding
      if (top > 0 || left > 0) {
        // The cursor moves right by the left padding and down by the top padding before the text
        // is laid out.
        this.layout.moveBy(left, -top);
      }

      // layout the entry content
      super.layoutContent(width - left - right);

      // reset position and render border
      if (left > 0 || bottom > 0) {
        // This undoes the left indent and adds the bottom padding below the text.
        this.layout.moveBy(-left, -bottom); // right back to where modified from top
      }

      // paint border and background (if either exists)
      box.setLastPage(this.layout.getPage());
      box.setEndOffset(this.layout.getCurrentY());
      if (border != Border.EMPTY) {
        BorderPainter painter = new BorderPainter(this.layout.getPageContext(), box, border);
        painter.setBackground(new BackgroundImage(this.layout.getDocument(), style, this.color));
        painter.paintAll();
      }

      // reset from float
      if (floatWidth != 0) {
        this.layout.moveBy(-floatWidth, 0);
      }
    }

    // create a new outline entry
    Destination destination = this.layout.addOutlineWithDestination(this.anchorName, this.getText(),
        this.outlineType, this.subtitle, this.author);

    if (this.destination != null) {
      this.layout.getDocument().getContentStream().registerDestination(this.destination, destination);
    }
  } // end layoutContent(float)

  /**
   {@inheritDoc}
   */
  @Override
  public final float getSpaceBefore() {
    if (this.isVisible()) {
      return super.getSpaceBefore();
    }
    else {
      return 0;
    }
  } // end getSpaceBefore()

  /**
   {@inheritDoc}
   */
  @Override
  public final float getSpaceAfter() {
    return this.isVisible() ? super.getSpaceAfter() : 0;
  } // end getSpaceAfter()

  /**
   Determines if this entry is visible.

   @return {@code true} if this is visible; {@code false} otherwise
   */
  private boolean isVisible() {
    // Title-level entries are hidden on a page where hasStartContentHere() is true; they then take
    // up no width or margin.
    if (this.isTitleLevel() && this.layout.getPageContext().hasStartContentHere()) {
      return false;
    }
    else {
      return true;
    }
  } // end isVisible()
}
