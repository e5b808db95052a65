/*
 * Resolves a style's background image to a file and draws it inside a box, either once or tiled.
 * The constructor reads the url, position offsets and repeat mode from the computed style. It maps
 * the url to a file, either through an upload record or under the home directory's web folder, and
 * asks the document layout to build the image with the strip color. paint is called later with the
 * box geometry and draws on the text stream if setOnTop was called, otherwise on the color stream.
 */
package com.zensario.pdf.component.block;

import com.zensario.base.domain.Upload;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.content.GraphicsWriter;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.theme.BackgroundRepeat;
import com.zensario.util.AppUtils;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public final class BackgroundImage {
  private final String url;

  private PdfImage image;

  private float offsetX;

  private float offsetY;

  private BackgroundRepeat repeat;

  private boolean onTop;

  public BackgroundImage(PdfDocumentBuilder document, ComputedStyle style, Color stripColor) {
    url = style.getBackgroundImage();
    if (StringUtils.isNotBlank(url)) {
      offsetX = style.getBackgroundPositionX();
      offsetY = style.getBackgroundPositionY();
      repeat = style.getBackgroundRepeat();
      // Negative offsets: draw the image once, without a color
      if (offsetX < 0 || offsetY < 0) {
        repeat = BackgroundRepeat.NO_REPEAT;
        stripColor = null;
      }
      // Strips a surrounding url(...) wrapper, so "url(/resource/image/a.png)" becomes
      // "/resource/image/a.png"; a string without the wrapper passes unchanged.
      String imagePath = url.replaceAll("url\\((.*)\\)", "$1");
      File imageFile = null;
      if (imagePath.startsWith("/r/image/get/")) {
        // 13 is the length of "/r/image/get/", so the remainder is the upload id; imageFile stays
        // null when no upload matches.
        Upload upload = ModelQueries.findById(Upload.class, imagePath.substring(13));
        imageFile = upload == null ? null : upload.getFile();
      } else if (imagePath.startsWith("/resource/image/")) {
        imageFile = resolveResourceImage(imagePath);
      }
      // imageFile is still null here when the path matches neither prefix or resolveResourceImage
      // rejects it.
      image = document.getLayout().createImage(imageFile, stripColor);
    }
  }

  /**
   * Compares normalized absolute paths, so a path whose ".." segments lead outside
   * web/resource/image yields null instead of a file.
   */
  private static File resolveResourceImage(String imagePath) {
    File file = new File(AppUtils.getHomeProperty(), "web" + imagePath);
    Path base = new File(AppUtils.getHomeProperty(), "web/resource/image").toPath().toAbsolutePath().normalize();
    Path target = file.toPath().toAbsolutePath().normalize();
    return target.startsWith(base) ? file : null;
  }

  public final void setOnTop() {
    this.onTop = true;
  }

  public final void paint(Page page, float left, float top, float width, float _height) {
    if (StringUtils.isBlank(url)) {
      return;
    }
    float refLeft = left;
    float refTop = top;
    GraphicsWriter canvas = (this.onTop) ? page.getContentsText() : page.getContentsColor();
    // Offsets move the anchor right and down; top decreases because page y grows upward.
    left += offsetX;
    top -= offsetY;
    if (repeat == BackgroundRepeat.NO_REPEAT) {
      // A single copy is drawn unclipped at the offset position.
      canvas.drawImage(image, left, top, false);
    } else {
      PdfRectangle box = new PdfRectangle(refLeft, refTop - _height,
          refLeft + width, refTop);
      float imageWidth = image.getScaledWidth();
      float imageHeight = image.getScaledHeight();
      if (repeat == BackgroundRepeat.REPEAT) {
        // Steps the start back by whole image widths until it is at or left of the box edge, e.g.
        // refLeft 100, left 130, width 40 gives left 90.
        while (refLeft < left) {left -= imageWidth;}
        // Likewise steps up until the first row starts at or above the box top.
        while (top < refTop) {top += imageHeight;}
        for (float x = left; x < refLeft + width; x += imageWidth) {
          for (float y = top; y > refTop - _height; y -= imageHeight) {
            // Each tile is clipped to the box, so partial tiles at the right and bottom edges do
            // not spill out.
            canvas.drawImageClipped(image, x, y, false, box);
          }
        }
      } else if (repeat == BackgroundRepeat.REPEAT_X) {
        while (refLeft < left) {left -= imageWidth;}
        for (float x = left; x < refLeft + width; x += imageWidth) {
          canvas.drawImageClipped(image, x, top, false, box);
        }
      } else if (repeat == BackgroundRepeat.REPEAT_Y) {
        while (top < refTop) {top += imageHeight;}
        for (float y = top; y > refTop - _height; y -= imageHeight) {
          canvas.drawImageClipped(image, left, y, false, box);
        }
      }
    }
  }

}
