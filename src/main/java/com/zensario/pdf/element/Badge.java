/*
 * Draws a small circled label inline in a document flow. It shifts the flow position 4 points
 * right and paints a filled blue disc, then a white disc 0.6 points smaller on top, which leaves a
 * thin ring. It then writes the label in bold Courier in the same blue and shifts back. The item
 * reserves a fixed width of 27 points.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;

import java.awt.Color;

public final class Badge extends LineItem {

  private final String label;

  public Badge(final String label) {
    super(27f);
    this.label = label;
  }

  public final void draw(final DocumentFlow section) {

    var page = section.getPage();
    var content = page.getContentsColor();
    var text = section.getCursorPosition();

    var xOffset = 4f;
    section.moveBy(xOffset, 0);
    var fontType = StandardType1FontType.COURIER_BOLD;

    var doc = section.getDocument();
    var registry = doc.getLayout();
    var font = registry.loadFont(fontType.getName());

    var fontSize = 10f;
    // Half the width of one digit at 10 points centres both discs on a single character cell, and
    // the same offset is used for x and y.
    var w = font.getStringWidth("1", fontSize);
    var offset = w / 2;
    var radius = 8f;
    content.fillCircle(section.getCurrentX() + offset, section.getCurrentY() + offset,
                       radius, new Color(66, 133, 244));
    content.fillCircle(section.getCurrentX() + offset, section.getCurrentY() + offset, radius -
        0.6f, new Color(255, 255, 255));

    // A two-character label is moved left by that half-width so it stays roughly centred in the
    // ring; the matching move after the text undoes it.
    if(label.length() == 2) {
      section.moveBy(-offset, 0);
    }

    text.setFillColor(new Color(66, 133, 244));
    text.showTextWithFont(label, font, fontSize);

    if(label.length() == 2) {
      section.moveBy(offset, 0);
    }

    // Undoes the initial 4-point shift so the flow position ends where it started.
    section.moveBy(-xOffset, 0);
  }

  @Override
  public final String toString() {
    return label;
  }
}
