package com.zensario.pdf.syntax.content;

import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.BorderRadius;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.Side;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

//------------------------------------------------------------------------------
// NOTES
//
// The restore graphics state operator is - "Q".
// The save graphics state operator is - "q".
//------------------------------------------------------------------------------

public final class GraphicsWriter extends ContentWriter {

  private final List<TaggedElement> elements = new ArrayList<TaggedElement>();
  
  //--------------------------------------------------------------------------

  public GraphicsWriter(Page document) {
    super(document);
  }
  
  @Override
  final boolean isEmpty() {
    if(    elements.isEmpty()
      && super.isEmpty() )
    {
      return true;
    }
    return false;
  }


  //--------------------------------------------------------------------------
  // Images and forms
  //--------------------------------------------------------------------------
  
  /**
   * Draws image to current page.
   */
  public final void drawImage(PdfImage image, float x, float y, boolean defer) {
    drawImageScaled(image, x, y, defer, 1.0f);
  }
  
  /**
   * Draws a scaled image to the current page.
   */
  public final void drawImageScaled(PdfImage image, float x, float y, boolean defer, float scale) {
    drawImageInternal(image, x, y, defer, scale, null);
  }

  /**
   * Draws an image to the current page.
   */
  public final void drawImageRect(PdfImage image, float x, float y, float width, float height) {
    TaggedElement element = new TaggedElement(image, x, y, width, height, 1.0f);
    elements.add(element);
    getDocument().addImage(image);
  }
  
  /**
   * Draws an image to the current page.
   */
  public final void drawImageClipped(PdfImage image, float x, float y, boolean defer, PdfRectangle clip) {
    drawImageInternal(image, x, y, defer, 1.0f, clip);
  }
  
  /**
   * Draws an image to the current page.
   */
  private void drawImageInternal(PdfImage image, float x, float y, boolean defer, float scale, PdfRectangle clip) {
    drawNamedImage(image, null, x, y, defer, scale, clip);
  }
  
  /**
   * Draws an image to the current page.
   */
  public final void drawNamedImage(PdfImage image, String id, float x, float y, boolean defer, float scale, PdfRectangle clip) {
    TaggedElement element = createElement(image, id, x, y, scale);
    if( defer ) {
      element.clip = clip;
      elements.add(element);
    }
    else {
      drawElement(element, clip);
    }
    getDocument().addImage(image);
  }

  /**
   * Creates a tagged element for later rendering.
   */
  private TaggedElement createElement(PdfImage image, String id, float x, float y, float scale) {
    TaggedElement element = new TaggedElement(image, x, y, scale);
    if( StringUtils.isNotBlank(id) ) {
      // Used to allow us to tag an image to a corresponding structural element.
      element.markedId = getDocument().nextMarkedContentId(id);
    }
    return element;
  }


  //--------------------------------------------------------------------------
  // Line
  //--------------------------------------------------------------------------
  
  /**
   * Draw a single line.
   */
  public final void drawLine(float x1, float y1, float x2, float y2) {
    drawLineInternal(x1, y1, x2, y2, 0);
  }
  
  /**
   * Draws a line with zero stroke width and no color; the width argument is not used.
   */
  private void drawLineInternal(float x1, float y1, float x2, float y2, int w) {
    drawStrokedLine(x1, y1, x2, y2, 0f, null);
  }


  //--------------------------------------------------------------------------
  // RECTANGLE
  //--------------------------------------------------------------------------
  
  /**
   * Draws a styled border line.
   */
  public final void drawBorder(float x1, float y1, float x2, float y2, BorderSide border) {
    if( border == null || border.isVisible() == false ) {
      return;
    }
    writeLine("q");
    
    BorderStyleType style = border.getBorderStyle();
    switch(style) {
      case DOTTED: writeLine("[1.5] 0 d"); break;
      case DASHED: writeLine("[3 1.5] 0 d"); break;
    }
    // For width 4: space = 1, size = 2, so two lines of width 1 are drawn two units apart.
    if( style == BorderStyleType.DOUBLE ) {
      // Draw two lines, allowing space on the inside
      float space = Math.max(0f, (border.getWidth() - 1f) / 3f);
      float size = Math.max(1f, space * 2);
      drawStrokedLine(x1, y1, x2, y2, space, border.getColor());
      drawStrokedLine(x1, y1 - size, x2, y2 - size, space, border.getColor());
    }
    else {
      drawStrokedLine(x1, y1, x2, y2, Math.max(0f, border.getWidth() - 1f), border.getColor());
    }
    writeLine("Q");
  }

  /**
   * Corners are drawn as Bezier v curves when the radius has that corner; the path is stroked, not
   * filled.
   */
  public final void drawBorderSide(float x, float y, float size, BorderSide border, BorderRadius radius) {
    // Don't draw anything
    BorderStyleType style = border.getBorderStyle();
    if(  style == BorderStyleType.NONE ) {
      return;
    }
    // Double style - draw two lines
    if( style == BorderStyleType.DOUBLE ) {
      // Draw two lines, allowing space on the inside
      float space = Math.max(0.5f, border.getWidth() / 3f);
      BorderSide inside = new BorderSide(border.getColor(), space, BorderStyleType.SOLID, border.getSide());
      drawBorderSide(x, y, size, inside, radius);

      float offset = Math.max(1f, Math.max(0.5f, (border.getWidth() - 1f) / 3f) * 2);
      size -= offset * 2;
      switch( border.getSide() ) {
        case TOP:
          x += offset;
          y -= offset;
          break;
        case RIGHT:
          x -= offset;
          y -= offset;
          break;
        case BOTTOM:
          x += offset;
          y += offset;
          break;
        case LEFT:
          x += offset;
          y -= offset;
          break;
        default:
          break;
      }
      // After the inner line is drawn, the remainder runs as a solid side at the outer offset.
      style = BorderStyleType.SOLID;
      border = new BorderSide(border.getColor(), space, BorderStyleType.SOLID, border.getSide());
    }

    // Width never drops below 0.5, so a zero-width border still strokes something visible.
    float width = Math.max(0.5f, border.getWidth() - 0.5f);
    float lineWidth = width / 2f; // line is centered on point
    float control = lineWidth / 2f;
    writeLine("q");
    // Butt caps keep the ends of adjacent sides from overlapping.
    writeLine("0 J");
    
    switch(style) {
      case DOTTED: writeFormat("[%.2f] 0 d", width); break;
      case DASHED: writeFormat("[%.2f] 0 d", width * 2.0d); break;
    }
    writeFormat("%.2f w", width);
    writeColor(border.getColor(), true);
    
    if( border.getSide() == Side.TOP ) {
      float xx1 = x;
      float yy1 = y;
      float xx2 = xx1 + size;
      float yy2 = yy1;
      if( radius.hasTopLeft() ) {
        // Move to the beginning of the left corner
        writeFormat("%.2f %.2f m", xx1 + lineWidth, yy1 - radius.getTopLeft());
        // Draw curve, adjust line location for width
        writeFormat("%.2f %.2f %.2f %.2f v", xx1 + control, yy1, xx1 + radius.getTopLeft() + lineWidth, yy1);
      }
      else {
        // Move to the beginning of the border
        writeFormat("%.2f %.2f m", xx1, yy1);
      }
      if( radius.hasTopRight() ) {
        // Draw to the beginning of the right corner
        writeFormat("%.2f %.2f l", xx2 - radius.getTopRight() - lineWidth, yy2);
        writeFormat("%.2f %.2f %.2f %.2f v", xx2 - control, yy2, xx2 - lineWidth, yy2 - radius.getTopRight());
      }
      else {
        // Draw to the end of the border
        writeFormat("%.2f %.2f l", xx2, yy2);
      }
    }
    else if( border.getSide() == Side.RIGHT ) {
      float xx1 = x;
      float yy1 = y - size; // Size moves bottom up
      if( radius.hasTopRight() ) {
        // Move to the beginning of the right corner
        writeFormat("%.2f %.2f m", xx1, y - radius.getTopRight());
      }
      else {
        // Move to the beginning of the border
        writeFormat("%.2f %.2f m", xx1, y);
      }
      if( radius.hasBottomRight() ) {
        // Draw to the end of the right corner
        writeFormat("%.2f %.2f l", xx1, yy1 + radius.getBottomRight());
      }
      else {
        // Draw to the end of the border
        writeFormat("%.2f %.2f l", xx1, yy1);
      }
    }
    else if( border.getSide() == Side.BOTTOM ) {
      float xx1 = x;
      float yy1 = y;
      float xx2 = x + size; // Size moves left to right
      float yy2 = yy1;
      if( radius.hasBottomLeft() ) {
        writeFormat("%.2f %.2f m", xx1 + lineWidth, yy1 + radius.getBottomLeft());
        writeFormat("%.2f %.2f %.2f %.2f v", xx1 + control, yy1, xx1 + radius.getBottomLeft() + lineWidth, yy1);
      }
      else {
        // Move to the beginning of the border
        writeFormat("%.2f %.2f m", xx1, yy1);
      }
      if( radius.hasBottomRight() ) {
        writeFormat("%.2f %.2f l", xx2 - radius.getBottomRight() - lineWidth, yy2);
        writeFormat("%.2f %.2f %.2f %.2f v", xx2 - control, yy2, xx2 - lineWidth, yy2 + radius.getBottomRight());
      }
      else {
        // Draw to the end of the border
        writeFormat("%.2f %.2f l", xx2, yy2);
      }
    }
    else if( border.getSide() == Side.LEFT ) {
      float xx1 = x;
      float yy1 = y;
      float xx2 = xx1;
      float yy2 = yy1 - size; // Size moves bottom up
      if( radius.hasTopLeft() ) {
        // Move to the beginning of the left corner
        writeFormat("%.2f %.2f m", xx1, yy1 - radius.getTopLeft());
      }
      else {
        // Move to the beginning of the border
        writeFormat("%.2f %.2f m", xx1, yy1);
      }
      if( radius.hasBottomLeft() ) {
        // Draw to the end of the left corner
        writeFormat("%.2f %.2f l", xx2, yy2 + radius.getBottomLeft());
      }
      else {
        // Draw to the end of the border
        writeFormat("%.2f %.2f l", xx2, yy2);
      }
    }
    writeLine("S");
    writeLine("Q");
  }
  

  //--------------------------------------------------------------------------
  // DRAWING
  //--------------------------------------------------------------------------

  /**
   * Draw a stroked line with specified colour and stroke width.
   */
  public final void drawStrokedLine(float x1, float y1, float x2, float y2, float strokeWidth, Color stroke) {
    writeFormat("%.2f w", strokeWidth);
    writeColor(stroke, true);
    writeFormat("%.2f %.2f m", x1, y1);
    writeFormat("%.2f %.2f l", x2, y2);
    writeLine("S");
  }
  
  /**
   * Renders a simple background to a specified area, not a box model.
   */
  public final void fillRect(float x1, float y1, float width, float height, Color fill) {
    if( fill == null ) {
      throw new IllegalArgumentException("background_color_cannot_be_null");
    }
    writeLine("0 w");
    writeColor(fill, false);
    writeFormat("%.2f %.2f %.2f %.2f re", x1, y1 - height, width, height);
    writeLine("F");
  }


  /**
   * Renders a background with rounded corners to a specified area.
   */
  public final void fillRoundedRect(float x, float y, float width, float height, Color fill, BorderRadius radius) {
    if( fill == null ) {
      throw new IllegalArgumentException("background_color_cannot_be_null");
    }
    writeColor(fill, false);
    float x2 = x + width; 
    float y2 = y - height; 
    // Uses %2f (minimum field width 2, six decimals), unlike the %.2f used elsewhere in this
    // class.
    writeFormat("%2f %2f m", x, y - radius.getTopLeft()); // Moved to top left corner
    writeFormat("%2f %2f %2f %2f v", x, y, x + radius.getTopLeft(), y);
    writeFormat("%2f %2f l", x2 - radius.getTopRight(), y);
    writeFormat("%2f %2f %2f %2f v", x2, y, x2, y - radius.getTopRight());
    writeFormat("%2f %2f l", x2, y2 + radius.getBottomRight());
    writeFormat("%2f %2f %2f %2f v", x2, y2, x2 - radius.getBottomRight(), y2);
    writeFormat("%2f %2f l", x + radius.getBottomLeft(), y2);
    writeFormat("%2f %2f %2f %2f v", x, y2, x, y2 + radius.getBottomLeft());
    writeFormat("%2f %2f l", x, y - radius.getTopLeft());
    writeLine("F");
  }

  /**
   * Renders a filled circle around the given center.
   */
  public final void fillCircle(float x, float y, float radius, Color fill) {
    if( fill == null ) {
      throw new IllegalArgumentException("background_color_cannot_be_null");
    }
    writeColor(fill, false);
    writeColor(fill, true);
    writeFormat("1 0 0 1 %2f %2f cm", x, y); // Origin of circle
    
    // Kappa places the cubic control points so four curves approximate a quarter circle each.
    final float kappa = 0.5522848f;
    float ox = radius * kappa; // control point offset horizontal
    float oy = radius * kappa; // control point offset vertical
    float xe = 0f + radius;    // x-end
    float ye = 0f + radius;    // y-end
    float ym = 0f + radius;    // y-middle
    
    writeFormat("%2f %2f m", 0f, ym);
    writeFormat("%2f %2f %2f %2f %2f %2f c", 0f + ox, ym, xe, 0f + oy, xe, 0f);
    writeFormat("%2f %2f %2f %2f %2f %2f c", xe, 0f - oy, 0f + ox, 0f - ye, 0f, 0f - ye);
    writeFormat("%2f %2f %2f %2f %2f %2f c", 0f - ox, 0f - ye, 0f - xe, 0f - oy, 0f - xe, 0f);
    writeFormat("%2f %2f %2f %2f %2f %2f c", 0f - xe, 0f + oy, 0f - ox, ye, 0f, ye);
    writeLine("b");
    writeFormat("1 0 0 1 %2f %2f cm", -x, -y); // Reverse origin of circle
  }
  

  //------------------------------------------------------------------------
  // rendering
  //------------------------------------------------------------------------
  
  @Override
  public final byte[] getBytes() {
    for(TaggedElement element: elements) {
      drawElement(element, element.clip);
    }
    return super.getBytes();
  }
  
  private void drawElement(TaggedElement element, PdfRectangle clip) {
    PdfImage image = element.xObject;
    float x = element.x;
    float y = element.y;
    writeLine("q");
   
    if( clip != null ) {
      writeFormat("%.2f %.2f %.2f %.2f re", clip.getLeft(), clip.getBottom(), clip.getWidth(), clip.getHeight());
      // W followed by n sets the clip without painting the rectangle path.
      writeLine("W"); // Save the clip
      writeLine("n"); // End the path (no stroking or filling)
    }
    float width = element.getWidth();
    float height = element.getHeight();
    // Images are placed by their top edge, so y is lowered by the height to give the bottom-left
    // corner that cm expects.
    y -= height;

    beginMarkedContent(element);

    // Scales the unit image square to width by height and moves it to x, y.
    writeFormat("%.2f 0 0 %.2f %.2f %.2f cm", width, height, x, y);
    writeLine(image.getPath() + " Do");
    
    endMarkedContent(element);
    writeLine("Q");
  }
  
  /**
   * Starts the marked content section if the tagged element is tagged.
   */
  private void beginMarkedContent(TaggedElement element) {
    if( element.isTagged() ) {
      writeFormat("/Figure << /MCID %d >> BDC", element.markedId);
    }
  }

  /**
   * Ends the marked content section if the tagged element is tagged.
   */
  private void endMarkedContent(TaggedElement element) {
    if( element.isTagged() ) {
      writeLine("EMC");
    }
  }
}
