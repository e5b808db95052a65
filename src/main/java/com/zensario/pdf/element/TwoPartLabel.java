/*
 * Draws two strings in the same slot, each in its own style, with the second raised above the
 * first. The item's width starts as the wider of the two measured texts. Both strings are centred
 * within the current width, so stretching widens the slot and keeps them centred. Only the first
 * text counts for length, stretching and toString.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.content.TextWriter;

public final class TwoPartLabel extends LineItem {

  private final String firstText;
  private final String secondText;
  private final ComputedStyle firstFont;
  private final ComputedStyle secondFont;

  TwoPartLabel
      (final String firstText, final String secondText,
       final ComputedStyle firstFont, final ComputedStyle secondFont) {

    // Measures with both styles, so neither style may be null.
    super(Math.max(firstFont.measureText(firstText), secondFont.measureText(secondText)));

    this.firstText = firstText;
    this.secondText = secondText;
    this.firstFont = firstFont;
    this.secondFont = secondFont;
  }

  @Override
  final int getLength() {
    return firstText == null ? 0 : firstText.length();
  }

  @Override
  public final void stretch(final float amount) {
    setWidth(getWidth() + getLength() * amount);
  }

  public final void draw(final DocumentFlow container) {
    drawLabel(container.getCursorPosition());
  }

  public final void drawLabel(final TextWriter writer) {
    var w1 = firstFont.measureText(firstText);
    var w2 = secondFont.measureText(secondText);
    drawFirst(writer, w1);
    drawSecond(writer, w2);
  }

  private void drawFirst(final TextWriter writer, final float width) {
    // Centring offset: a width of 40 and text of 30 give 5. The move is reversed after the text so
    // the cursor returns to where it began.
    var dx = (getWidth() - width) / 2;
    writer.moveX(dx);
    writer.showText(firstText, firstFont);
    writer.moveX(-dx);
  }

  private void drawSecond(final TextWriter writer, final float width) {
    var dx = (getWidth() - width) / 2;
    writer.moveX(dx);
    // The rise lifts the second text and is reset to 0 afterward so later text sits on the
    // baseline.
    writer.setRiseFloat(getBaseline());
    writer.showText(secondText, secondFont);
    writer.setRise(0);
    writer.moveX(-dx);
  }

  /**
   * The first font's ascent plus a quarter of the second font's size, e.g. an ascent of 8 and a
   * size of 8 give 10.
   */
  private float getBaseline() {
    return firstFont.getAscent() + (secondFont.getFontSize() * 0.25f);
  }

  @Override
  public final String toString() {
    return firstText;
  }
}
