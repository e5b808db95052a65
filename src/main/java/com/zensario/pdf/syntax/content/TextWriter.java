/*
 * Builds one text object for a page: the constructor opens it with BT and getBytes closes it with
 * ET. Pen moves are written as relative Td offsets, and the pen position is tracked here so that
 * absolute targets and italic matrices can be derived. All text goes through showGlyphs. It writes
 * Tf only when the font or size changes, and it wraps bold or italic runs in render-mode or matrix
 * changes that are undone afterwards. The last font, size and color are cached so repeated values
 * are not written again.
 */
package com.zensario.pdf.syntax.content;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.font.ScaledFont;

import java.awt.Color;

/**
 * Constructs the text object of a page's content stream.
 */
public final class TextWriter extends ContentWriter {
  
  private final static float italicSkew = (float)Math.tan(-15.5);

  /**
   * MAX_VALUE marks a pen coordinate as not yet set, and the first moveBy sets it directly to the
   * delta.
   */
  private float penX = Float.MAX_VALUE;
  private float penY = Float.MAX_VALUE;
  private PdfFont font;
  private float fontSize;
  private Color fillColor;

  //---------------------------------------------------------------------------
  
  /**
   * Creates a new instance of the text renderer.
   */
  public TextWriter(Page document) {
    super(document);
    writeLine("BT"); // Begin text object
  }
  
  @Override
  final boolean isEmpty() {
    // The writer counts as having content only after showGlyphs has selected a font. The BT
    // written by the constructor alone does not count.
    if( font == null ) {
      return true;
    }
    return false;
  }
  
  
  public final float getPenX() {
    return penX;
  }
  
  public final float getPenY() {
    return penY;
  }

  //---------------------------------------------------------------------------
  // moving the pen
  //---------------------------------------------------------------------------
  
  public final void moveX(float penChange) {
    moveBy(penChange, 0f);
  }
  
  public final void moveY(float penChange) {
    moveBy(0f, penChange);
  }
  
  public final void setX(float x) {
    // This turns an absolute target into the relative offset that Td needs. With the pen at 50,
    // setX(72) writes "22.00 0.00 Td".
    float deltaX = x - penX;
    moveBy(deltaX, 0f);
  }

  public final void setY(float y) {
    float deltaY = y - penY;
    moveBy(0f, deltaY);
  }

  public final void moveBy(float deltaX, float deltaY) {
    if( penX == Float.MAX_VALUE ) {
      penX = deltaX;
    }
    else {
      penX += deltaX;
    }
    if( penY == Float.MAX_VALUE ) {
      penY = deltaY;
    }
    else {
      penY += deltaY;
    }
    writeFormat("%.2f %.2f Td", deltaX, deltaY); // Move pen
  }
  
  
  //---------------------------------------------------------------------------
  // showing text
  //---------------------------------------------------------------------------
  
  public final void showText(String text, ComputedStyle style) {
    PdfFont font = style.getFont();
    // Bold text is filled and stroked, so the stroke color is set first. The cache is then cleared
    // so the fill color is written too, even though it equals the color just set.
    if( font.isBold() ) {
      applyColor(style.getColor(), true);
      Color hold = fillColor;
      fillColor = null;
      applyColor(hold, false);
    }
    else {
      applyColor(style.getColor(), false);
    }
    byte[] bytes = font.encode(text);
    showGlyphs(bytes, font, style.getFontSize());
  }
  
  public final void showTextWithFont(String text, PdfFont font, float fontSize) {
    byte[] bytes = font.encode(text);
    showGlyphs(bytes, font, fontSize);
  }
  
  private void showGlyphs(byte[] bytes, PdfFont font, float fontSize) {
    // The font is compared by identity. A ScaledFont at size 10 with scale 0.8 selects "8.00", but
    // the cached fontSize stays at the unscaled 10.
    if( this.font != font || this.fontSize != fontSize ) {
      if( font instanceof ScaledFont ) {
        float scale = ((ScaledFont)font).getScale();
        writeFormat("%s %.2f Tf", font.getName(), fontSize * scale); // Choose font
      }
      else {
        writeFormat("%s %.2f Tf", font.getName(), fontSize); // Choose font
      }
      if( this.font != font ) {
        getDocument().addFont(font);
      }
      this.font = font;
      this.fontSize = fontSize;
    }
    if( font.isBold() ) {
      // Render mode 2 fills and then strokes the glyph outlines, so a thin stroke thickens them.
      // Mode 0 and a width of 1 are restored after the Tj.
      writeLine("2 Tr");
      writeLine("0.333 w");
    }
    if( font.isItalic() ) {
      // Tm replaces the text matrix absolutely, so it is anchored at the tracked pen position, and
      // the unskewed matrix is restored after the run.
      setTextMatrix(1f, 0f, italicSkew, 1f, penX, penY); // text transformation matrix
    }
    writeEncoded("(");
    writeBytes(bytes); // Encoded text
    writeLine(")Tj"); // Show text
    if( font.isBold() ) {
      writeLine("0 Tr");
      writeLine("1 w");
    }
    if( font.isItalic() ) {
      setTextMatrix(1f, 0f, 0f, 1f, penX, penY); // text transformation matrix
    }
  }
  
  //---------------------------------------------------------------------------
  // color
  //---------------------------------------------------------------------------
  
  /**
   * Only writes fill color code if actually changed to keep stream tidy.
   */
  public final void setFillColor(Color fill) {
    applyColor(fill, false);
  }
  
  private void applyColor(Color color, boolean stroking) {
    if( color == null ) {
      return;
    }
    // One cache serves both stroking and fill colors. A null color is ignored and an unchanged
    // color is skipped.
    if( fillColor == null || fillColor.equals(color) == false ) {
      writeColor(color, stroking);
      fillColor = color;
    }
  }
  
  //---------------------------------------------------------------------------
  // transformation matrix
  //---------------------------------------------------------------------------

  private void setTextMatrix(float xx, float yx, float xy, float yy, float dx, float dy) {
    writeFormat("%.2f %.2f %.2f %.2f %.2f %.2f Tm", 1f, 0f, xy, 1f, dx, dy);
  }

  //---------------------------------------------------------------------------
  // Superscript and subscript
  //---------------------------------------------------------------------------
  
  public final void setRise(int rise) {
    // Used for super-sub script
    writeLine(rise + " Ts");
  }

  public final void setRiseFloat(float rise) {
    // Used for super-sub script
    writeLine(rise + " Ts");
  }

  //---------------------------------------------------------------------------
  // render bytes
  //---------------------------------------------------------------------------
  
  @Override
  public final byte[] getBytes() {
    // Each call appends a further ET to the buffer before returning its bytes.
    writeLine("ET"); // End text object
    return super.getBytes();
  }
  
}
