package com.zensario.pdf.component.text;

import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.style.ComputedStyle;

/**
 A {@link Paragraph} that is laid out to a fixed target width.
 */
public final class JustifiedText extends Paragraph {
  private final float targetWidth;

  /**
   Constructor.

   @param text content text
   @param style {@link ComputedStyle} used on component
   @param targetWidth published width of component
   */
  public JustifiedText(String text, ComputedStyle style, float targetWidth) {
    super(text, style);
    this.targetWidth = targetWidth;
  } // end ctor(String, ComputedStyle, float)

  /**
   Lays out the text within the target width, shifted by the indentation; the given value is not used.
   */
  @Override
  public final void placeIn(float totalHeight) {
    float right = super.getRightIndentation();
    float left = super.getIndentation();

    // The text is laid out to the target width less both indents. The totalHeight argument is
    // ignored.
    float availableWidth = this.targetWidth - right - left;

    // The left indent is applied as a cursor shift and undone after layout, so the cursor position
    // is unchanged afterwards.
    if (left != 0) {
      this.layout.moveBy(left, 0);
    }

    super.layoutContent(availableWidth); // build this component's structure

    if (left != 0) {
      this.layout.moveBy(-left, 0); // reset from indentation
    }
  } // end placeIn(float)
}
