/*
 * Loads a style's background image once and paints it into a rectangle, either once or tiled along
 * one or both axes. The constructor turns the url(...) value into a file, either from a stored
 * upload looked up by id or from the web folder under the home directory. Any failure is logged
 * and leaves the image null, which makes draw do nothing. draw clips to the target rectangle and
 * places the image at the rectangle origin plus the style offsets, then puts the previous clip
 * back.
 */
package com.zensario.pdf.preview;

import com.zensario.base.domain.Upload;
import com.zensario.theme.BackgroundRepeat;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class BackgroundImage {
	private static final Logger log = Logger.getLogger(BackgroundImage.class.getName());
	private BufferedImage image;
	private float offsetY;
	private float offsetX;
	private BackgroundRepeat repeat;

	public BackgroundImage(final com.zensario.pdf.style.ComputedStyle style) {
		String bgImage;

		if ((bgImage = style.getBackgroundImage()) != null) {
			offsetX = style.getBackgroundPositionX();
			offsetY = style.getBackgroundPositionY();
			repeat = style.getBackgroundRepeat();
			// A negative offset turns tiling off, so the image is drawn only once at its shifted
			// position.
			if (offsetX < 0 || offsetY < 0) {
				repeat = BackgroundRepeat.NO_REPEAT;
			}
			try {
				final String fileStr;
				File file;
				// Strips the url(...) wrapper, so url(/resource/image/a.png) becomes
				// /resource/image/a.png, which maps to web/resource/image/a.png under the home
				// directory.
				fileStr = bgImage.replaceAll("url\\((.*)\\)", "$1");
				if (fileStr.startsWith("/r/image/get/")) {
					final Upload image;
					String id;
					id = fileStr.substring("/r/image/get/".length());
					image = com.zensario.model.ModelQueries.findById(Upload.class, id);
					file = image == null ? null : image.getFile();
				} else if (fileStr.startsWith("/resource/image/")) {
					file = new File(com.zensario.util.AppUtils.getHomeProperty(), "web" + fileStr);
				} else {
					file = null;
				}
				// A null file makes ImageIO.read throw, so unrecognised paths end in the logged
				// catch below.
				image = ImageIO.read(file);
			} catch (final Exception e) {
				log.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	public final void draw(final Graphics2D graphics, final float movementX, final float movementY, final float width, final float height) {
		if (image == null) {
			return;
		}
		try {
			final Shape shapeTmp;
			float imgX, imgY;
			float cellXX, cellYY;
			float cellX, cellY;
			shapeTmp = graphics.getClip();
			graphics.setClip(new Rectangle2D.Float(movementX, movementY, width, height));
			cellX = cellXX = movementX;
			cellY = cellYY = movementY;
			imgX = cellX + offsetX;
			imgY = cellY + offsetY;
			if (repeat == BackgroundRepeat.NO_REPEAT) {
				graphics.drawImage(image, (int) imgX, (int) imgY, null);
			} else {
				final float iw, ih;
				iw = image.getWidth();
				ih = image.getHeight();
				if (repeat == BackgroundRepeat.REPEAT_X) {
					// Steps the start back by whole image widths until it is at or left of the
					// cell edge, so tiles cover the cell from its left side. With cellX 10, offset
					// 25 and width 20, imgX goes 35, 15, -5, and tiles land at -5, 15, 35 and so
					// on.
					while (cellXX < imgX) {
						imgX -= iw;
					}
					while (imgX < cellXX + width) {
						graphics.drawImage(image, (int) imgX, (int) imgY, null);
						imgX += iw;
					}
				} else if (repeat == BackgroundRepeat.REPEAT_Y) {
					while (cellYY < imgY) {
						imgY -= ih;
					}
					while (imgY < cellYY + height) {
						graphics.drawImage(image, (int) imgX, (int) imgY, null);
						imgY += ih;
					}
				} else if (repeat == BackgroundRepeat.REPEAT) {
					while (cellXX < imgX) {
						imgX -= iw;
					}
					while (cellYY < imgY) {
						imgY -= ih;
					}
					for (float xx = imgX; xx < cellXX + width; xx += iw) {
						for (float yy = imgY; yy < cellYY + height; yy += ih) {
							graphics.drawImage(image, (int) xx, (int) yy, null);
						}
					}
				}
			}
			graphics.setClip(shapeTmp);
		} finally {
			if (image != null) {
				image.flush();
			}
		}
	}
}
