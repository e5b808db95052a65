/*
 * Writes a PNG thumbnail beside an image file and reuses it on later calls. Images taller than
 * DEFAULT_SIZE are scaled to that height with width kept in proportion, by halving step by step
 * with bicubic interpolation. Shorter images are written unscaled.
 */
package com.zensario.base.tool.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Create a thumbnail for given file, if there is one already, return it
 */
public final class ImageThumbnailer {

    private static final int DEFAULT_SIZE = 200;

    /**
     * Creates or finds a thumbnail for the given file
     *
     * @param file source file
     * @return thumbnail file
     */
    public final File createThumbnail(final File file) {
        // The thumbnail path is the source name plus "_t" in the same directory, so the file needs
        // a parent directory. An existing thumbnail is returned without checking that it is still
        // current.
        final File t = new File(file.getParentFile().getAbsolutePath(), file.getName() + "_t");
        if (t.exists()) {
            return t;
        }
        try {
            // ImageIO.read returns null for unsupported formats, which is reported as an error.
            final BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("Unsupported image format: " + file.getAbsolutePath());
            }

            // downscale given image
            int max = DEFAULT_SIZE;
            BufferedImage img = image;
            int currentWidth = img.getWidth();
            int currentHeight = img.getHeight();

            BufferedImage resized;
            // Only height decides scaling: a 1000x150 image is written at full width.
            if (currentHeight <= max) {
                // no need to scale image at all
                resized = img;
            } else {
                final int newHeight = max;
                // Integer division keeps the aspect ratio: 800x600 gives a target of 266x200.
                final int newWidth = (currentWidth * max) / currentHeight;

                BufferedImage work = img;
                final Object hint = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                final int maxWidth = newWidth;
                final int maxHeight = newHeight;
                final int imageType;
                // Non-opaque sources get an ARGB buffer so their alpha channel is kept.
                if (work.getTransparency() == Transparency.OPAQUE) {
                    imageType = BufferedImage.TYPE_INT_RGB;
                } else {
                    imageType = BufferedImage.TYPE_INT_ARGB;
                }
                BufferedImage tmp = null;
                Graphics2D g2 = null;
                int tmpW = work.getWidth();
                int tmpH = work.getHeight();
                int w2 = work.getWidth();
                int h2 = work.getHeight();
                // halve the size step by step until the target size is reached
                do {
                    // Each pass halves any dimension still above target, clamping at the target.
                    // For 800x600 to 266x200: the first pass gives 400x300; the second gives 200,
                    // raised to 266, and 150, raised to 200, which ends the loop.
                    if (w2 > maxWidth) {
                        w2 /= 2;
                        if (w2 < maxWidth) {
                            w2 = maxWidth;
                        }
                    }
                    if (h2 > maxHeight) {
                        h2 /= 2;
                        if (h2 < maxHeight) {
                            h2 = maxHeight;
                        }
                    }
                    // The buffer is made once at first-pass size and reused. Each pass draws into
                    // its top-left corner, and tmpW/tmpH track the part that holds the current
                    // image.
                    if (tmp == null) {
                        tmp = new BufferedImage(w2, h2, imageType);
                        g2 = tmp.createGraphics();
                    }
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                    g2.drawImage(work, 0, 0, w2, h2, 0, 0, tmpW, tmpH, null);
                    tmpW = w2;
                    tmpH = h2;
                    work = tmp;
                } while (w2 != maxWidth || h2 != maxHeight);
                g2.dispose();
                // The reused buffer keeps its first-pass size (400x300 above), so drawing it
                // unscaled onto a target-size image keeps only the scaled top-left area.
                if (maxWidth != work.getWidth() || maxHeight != work.getHeight()) {
                    // copy onto an image of exactly the target size
                    BufferedImage tmp1 = new BufferedImage(maxWidth, maxHeight, imageType);
                    final Graphics2D g3 = tmp1.createGraphics();
                    g3.drawImage(work, 0, 0, null);
                    g3.dispose();
                    work = tmp1;
                }
                resized = work;
            }
            // Output is always PNG, whatever the source format.
            ImageIO.write(resized, "png", t);
            return t;
        } catch (final IOException e) {
            // I/O errors, including the unsupported-format case above, reach callers as unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }

    }
}
