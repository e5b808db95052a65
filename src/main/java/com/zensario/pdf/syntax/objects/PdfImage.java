package com.zensario.pdf.syntax.objects;

import com.zensario.ErrorType;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.theme.numbering.NumberingContext;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class PdfImage extends PdfStream implements Closeable {

	private static final Logger LOGGER = Logger.getLogger(PdfImage.class.getName());

	/** The resource name of the image, e.g. /Im1. */
	private String path;

	/** The maximum allowed width value of the image. */
	private float scale = Float.MAX_VALUE;

	/** The width of the image in pixel values. */
	private int width;

	/** The height of the image in pixel values. */
	private int height;

	/** Colour information for translucent pixels. */
	private int red = 255, green = 255, blue = 255;

	private File file;

	/** Represents the current output state of the object. */
	private boolean failed;

	public PdfImage(DocumentWriter writer, String path, File file) {
		super(writer);

		// Check that the resource is valid
		if (file == null) {
			// Make the current numbering context aware of the error
			NumberingContext.currentContext().addError(ErrorType.UNAVAILABLE_IMAGE);
			// Set the marker to failed
			this.failed = true;
			return;
		}
		this.file = file;

		this.path = path;

		BufferedImage image = null;
		try {
			// Read the image in
			image = ImageIO.read(file);

			// Get the dimensions of the image (which will determine the return values for most methods).
			this.width = image.getWidth();
			this.height = image.getHeight();

			// Add the appropriate entries to the stream.
			put("/Type", "/XObject");
			put("/Subtype", "/Image");
			put("/Interpolate", "true");
			put("/ColorSpace", "/DeviceRGB");
			put("/BitsPerComponent", 8);
			put("/Width", this.width);
			put("/Height", this.height);

		} catch (Exception ex) {
			// An error occurred while trying to determine the image attributes.
			// Make the current numbering context aware of the error
			NumberingContext.currentContext().addError(ErrorType.UNSUPPORTED_IMAGE);
			// Set the marker to failed
			this.failed = true;

		} finally {
			// Free up and clean the image object after use.
			flushImage(image);
		}
	}

	/**
	 * Indicates whether the image could not be loaded.
	 * @return  true, if loading the image failed, false otherwise.
	 */
	public final boolean checkNumbered() {
		return this.failed;
	}

	/**
	 * Returns the name of the image resource.
	 * @return  the image resource as a string.
	 */
	public final String getPath() {
		return this.path;
	}

	/**
	 * Sets the upper limit of the returned image width.
	 * @param value  the upper limit, set to <code>Float.MAX_VALUE</code> for no limit.
	 */
	public final void setScale(float value) {
		this.scale = value;
	}

	/** Returns the scaled width of the image, or the upper limit boundaries in points (see {@link #setScale(float)}). */
	public final float getScaledWidth() {
		return getWidthScaled(false);
	}

	/**
	 * Returns the width of the image or the maximum allowable width in points (see {@link #setScale(float)}). The value is either the natural width of the
	 * image scaled to print resolution, or the value passed to setScale, the smaller of which is returned.
	 * @param addScaledWidth  the variable indicating whether the image should be scaled down or not.
	 */
	public final float getWidthScaled(boolean addScaledWidth) {
		float retval = getNaturalWidth();
		// scale down by 0.24 if requested
		if (addScaledWidth) {
			// With the flag set, a 200-pixel image gives 150 * 0.24 = 36 points before the limit
			// is applied.
			retval = retval * 0.24f;
		}
		// Return the scaled width value
		return scale < retval ? scale : retval;
	}

	/** Returns the natural width of the image in points (1/72th of an Inch). */
	public final float getNaturalWidth() {
		return getWidth();
	}

	/** Returns the width of the image in points (1/72th of an Inch), taking the pixels at 96 DPI. */
	public final float getWidth() {
		// Pixels are taken at 96 DPI, so a 200-pixel-wide image is 150 points wide.
		return this.width * 72f / 96f;
	}

	/** Returns the scaled height of the image (see {@link #setScale(float)}). */
	public final float getScaledHeight() {
		return getHeightScaled(false);
	}

	/**
	 * Returns the height of the image in points (see {@link #setScale(float)}). The value is the natural height of the image scaled to print resolution,
	 * reduced proportionally when the width exceeds the value passed to setScale.
	 * @param addScaledHeight  the variable indicating whether the image should be scaled down or not.
	 */
	public final float getHeightScaled(boolean addScaledHeight) {
		// Calculate the height of the image at 72 DPI using ratios
		float height = this.height * 72f / 96f;

		// Determine which width to use, depending on if the image should be scaled or not
		float width = getWidth();
		if (addScaledHeight) {
			height = height * 0.24f; // scale down by 0.24 if requested
			width = width * 0.24f;
		}

		// Scale down proportionally when the width exceeds the maximum allowable width and return.
		if (scale < width) {
			height = height * (scale / width);
		}
		return height;
	}

	/**
	 * Returns the height of the image in points at 72 DPI (1/72th of an Inch).
	 */
	public final float getNaturalHeight() {
		return this.height * 72f / 96f;
	}

	/**
	 * Sets the color to blend translucent pixels with.
	 * @param color  the color to use for translucent pixels in the image.
	 */
	public final void setBorderColor(Color color) {
		// Return early if the specified color is null.
		if (color == null) {
			return;
		}

		// Record the red, green and blue fields of the specified color for later use.
		this.red = color.getRed();
		this.green = color.getGreen();
		this.blue = color.getBlue();
	}

	@Override
	protected byte[] readContent() {
		// Read image data
		BufferedImage image = null;
		byte[] bytes;
		try {
			// Read the image in as a BufferedImage
			image = ImageIO.read(this.file);
			// We always produce three bytes per pixel
			bytes = new byte[this.width * this.height * 3];
			int i = 0;
			for (int y = 0; y < this.height; y++) {
				for (int x = 0; x < this.width; x++) {
					int px = image.getRGB(x, y);

					// Extract alpha ...
					int alpha = (px >>> 24) & 0xff;
					// ... and colour channels
					int red = (px >> 16) & 0xff;
					int green = (px >> 8) & 0xff;
					int blue = (px >> 0) & 0xff;
					if (alpha == 0) {
						red = this.red;
						green = this.green;
						blue = this.blue;

					} else if (alpha != 0xff) {
						float opacity = alpha / 255.0f;
						red = blend(opacity, red / 255.0f, this.red);
						green = blend(opacity, green / 255.0f, this.green);
						blue = blend(opacity, blue / 255.0f, this.blue);
					}

					bytes[i++] = (byte) red;
					bytes[i++] = (byte) green;
					bytes[i++] = (byte) blue;
				}
			}

		} catch (Exception ex) {
			// On failure the dimensions are set to 1 by 1 and an empty stream is returned, so
			// writing still completes.
			this.width = 1;
			this.height = 1;
			bytes = new byte[0];
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);

		} finally {
			flushImage(image);
		}

		return bytes;
	}

	private static int blend(float opacity, float value, int background) {
		int retval = (int) ((opacity * value + (1f - opacity) * (background / 255.0f)) * 0xff);
		// The float sum can slightly exceed 1.0, so the result is capped at 255 before the byte
		// cast.
		return retval > 0xff ? 0xff : retval;
	}

	private static void flushImage(BufferedImage image) {
		if (image != null) {
			image.flush();
		}
	}

	@Override
	public void close() {}
}
