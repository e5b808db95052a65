package com.zensario.pdf.syntax.content;

import com.zensario.pdf.syntax.objects.PdfStream;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects the content writers of a page into one content stream.
 */
public final class PageContents extends PdfStream {

  private final Page document;
  private GraphicsWriter borders;
  private TextWriter text;
  private GraphicsWriter background;
  private TextWriter overlayText;
  
  private GraphicsWriter shadow;
  private GraphicsWriter figures;
  
  //--------------------------------------------------------------------------

  public PageContents(Page document) {
    super(document.getWriter(), false);
    this.document = document;
  }
  
  
  /**
   * Returns true only when every writer that was created has nothing to emit; figures is not
   * checked here.
   */
  public final boolean checkNumbered() {
    if( borders != null && !borders.isEmpty() ) {
      return false;
    }
    if( text != null && !text.isEmpty() ) {
      return false;
    }
    if( overlayText != null && !overlayText.isEmpty() ) {
      return false;
    }
    if( shadow != null && !shadow.isEmpty() ) {
      return false;
    }
    if( background != null && !background.isEmpty() ) {
      return false;
    }
    return true;
  }


  /**
   * Allows us to defer adding rendered content to the page until the very end of processing.
   */
  public final GraphicsWriter getBorders() {
    if( borders == null ) {
      borders = new GraphicsWriter(document);
    }
    return borders;
  }

  /**
   * Allows us to defer adding rendered content to the page until the very end of processing.
   */
  public final TextWriter getText() {
    if( text == null ) {
      text = new TextWriter(document);
    }
    return text;
  }

  /**
   * Allows us to defer adding rendered content to the page until the very end of processing.
   */
  public final GraphicsWriter getBackground() {
    if( background == null ) {
      background = new GraphicsWriter(document);
    }
    return background;
  }
  
  /**
   * Writer for figures, created on first use.
   */
  public final GraphicsWriter getFigures() {
    if( figures == null ) {
      figures = new GraphicsWriter(document);
    }
    return figures;
  }

  /**
   * Allows us to defer adding rendered content to the page until the very end of processing.
   */
  public final GraphicsWriter getShadow() {
    if( shadow == null ) {
      shadow = new GraphicsWriter(document);
    }
    return shadow;
  }

  /**
   * Allows us to defer adding rendered content to the page until the very end of processing.
   */
  public final TextWriter getOverlayText() {
    if( overlayText == null ) {
      overlayText = new TextWriter(document);
    }
    return overlayText;
  }

  /**
   * Concatenation order is paint order, so a later writer draws over an earlier one; text comes
   * last and sits on top.
   */
  @Override
  protected final byte[] readContent() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    
    // An IOException is wrapped so callers of this non-throwing override see an unchecked
    // exception.
    try {
      // Background comes first, beneath everything else
      if( background != null ) {
        stream.write(background.getBytes());
      }
      if( overlayText != null ) {
        stream.write(overlayText.getBytes());
      }
      if( shadow != null ) {
        stream.write(shadow.getBytes());
      }
      if( borders != null ) {
        stream.write(borders.getBytes());
      }
      if( figures != null ) {
        stream.write(figures.getBytes());
      }
      if( text != null ) {
        stream.write(text.getBytes());
      }
      return stream.toByteArray();
    }
    catch(IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      // Clears four of the writers after reading, so a later read omits their content unless they
      // are recreated; background and figures are kept.
      AppUtils.textHelper.closeQuietly(stream);
      borders = null;
      text = null;
      overlayText = null;
      shadow = null;
    }
  }
}
