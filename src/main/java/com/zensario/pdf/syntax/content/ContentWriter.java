/*
 * Base for the writers that each build one layer of a page's content stream as PDF operator text,
 * collecting the bytes in a private buffer. Subclasses emit operators through writeLine,
 * writeFormat, writeColor and writeBytes, and all of these feed the same buffer. getBytes hands
 * back what has accumulated once the page stream is assembled.
 */
package com.zensario.pdf.syntax.content;

import com.zensario.pdf.PdfUtils;
import com.zensario.pdf.syntax.objects.PdfValue;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.util.ByteBuilder;

import java.awt.Color;
import java.util.Locale;

public abstract class ContentWriter implements PdfValue {

  private final Page document;
  private final ByteBuilder buffer = new ByteBuilder();
  
  //--------------------------------------------------------------------------

  ContentWriter(Page document) {
    this.document = document;
  }
  
  final Page getDocument() {
    return document;
  }
  
  boolean isEmpty() {
    return buffer.isAllZero();
  }

  /**
   * Convenience method used to ensure colors are written in a consistent PDF-friendly form.
   */
  final void writeColor(Color color, boolean stroking) {
    if( color != null ) {
      // Each 0–255 channel is scaled into the 0–1 range PDF expects, so a channel of 128 is
      // written as "0.50".
      float red   = color.getRed() / 255f;
      float green = color.getGreen() / 255f;
      float blue  = color.getBlue() / 255f;
      if( stroking ) {
        // Upper-case RG sets the stroking color and lower-case rg sets the fill color, and a null
        // color writes nothing.
        writeFormat("%.2f %.2f %.2f RG", red, green, blue);
      }
      else {
        writeFormat("%.2f %.2f %.2f rg", red, green, blue);
      }
    }
  }

  public void writeFormatted(String format, Object... params) {
    writeFormat(format, params);
  }

  final void writeEncoded(String text) {
    writeBytes(PdfUtils.toBytes(text));
  }

  final void writeFormat(String template, Object... values) {
    // The locale is fixed to English so that "%.2f" always uses a period for the decimal point, as
    // PDF syntax requires, whatever the default locale.
    writeLine(String.format(Locale.ENGLISH, template, values));
  }

  final void writeLine(String line) {
    // Every operator ends with CRLF, which keeps successive operators separated.
    writeBytes(PdfUtils.toBytes(line + "\r\n"));
  }
  
  final void writeBytes(byte[] bytes) {
    buffer.writeBytes(bytes);
  }
  
  @Override
  public byte[] getBytes() {
    return buffer.toByteArray();
  }
}
