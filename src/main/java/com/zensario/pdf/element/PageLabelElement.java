package com.zensario.pdf.element;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.visibility.VisibilityElement;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.content.TextWriter;

import java.awt.Color;

/**
 * A callout label: its text in a filled circle, drawn in the style's background colour (black by
 * default) with the text in the style's colour (white by default). A bullet callout shows the
 * circle alone.
 */
public final class PageLabelElement extends LineItem {

  private final String label;
  private final VisibilityElement visibility;
  private ComputedStyle style;

  public PageLabelElement(final String label, final VisibilityElement visibility) {
    super(0);
    this.label = label == null ? "" : label;
    this.visibility = visibility;
  }

  public final void setStyle(final ComputedStyle style) {
    this.style = style;
    // The circle is one and a half font sizes wide, or wider for long labels.
    float diameter = style.getFontSize() * 1.5f;
    // The larger of 1.5 font sizes and the text width plus half a font size, plus 1 point on each
    // side. For example, size 10 and text 20 give max(15, 25) + 2 = 27.
    setWidth(Math.max(diameter, style.measureText(label) + style.getFontSize() * 0.5f) + 2f);
  }

  private boolean isBullet() {
    return visibility != null && visibility.isEnabled();
  }

  /**
   * setStyle must be called first, since the width and the style used here come from it.
   */
  public final void drawLabel(final DocumentFlow flow) {
    // Takes off the 2 points added in setStyle, so the circle leaves 1 point free on each side.
    float diameter = getWidth() - 2f;
    float radius = diameter / 2f;
    float centerX = flow.getCurrentX() + 1f + radius;
    // The centre sits half the ascent above the baseline.
    float centerY = flow.getCurrentY() + style.getAscent() / 2f;
    Color fill = style.getBackgroundColor() == null ? Color.BLACK : style.getBackgroundColor();
    // A bullet gets a circle of half the radius and no text.
    flow.getCursorMetrics().fillCircle(centerX, centerY, isBullet() ? radius / 2f : radius, fill);
    if (!isBullet()) {
      TextWriter text = flow.getCursorPosition();
      // Centres the text in the circle: 1 point of margin plus half the free space. It is moved
      // back after showing, so the cursor ends where it started.
      float dx = 1f + (diameter - style.measureText(label)) / 2f;
      text.moveX(dx);
      StyleOverlay labelStyle = new StyleOverlay(style);
      labelStyle.setColor(style.getColor() == null ? Color.WHITE : style.getColor());
      text.showText(label, labelStyle);
      text.moveX(-dx);
    }
  }

  @Override
  public final String toString() {
    return label;
  }
}
