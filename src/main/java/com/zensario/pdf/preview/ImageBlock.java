/*
 * Draws a figure sample for a theme preview: a normal verse, then the figure caption either above
 * or below a bundled sample image, then a closing verse. The caption number comes from the
 * "image_caption" style's numbering, formatted with a fresh default NumberingContext. Its tags are
 * stripped so the text can be measured and used to widen the "image_caption_n" numbering width.
 * The image is placed horizontally by the "image" style's text alignment and margins within a
 * 500-point content width. cursorY is then moved past the image's pixel height.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.html.LocalizedPoemText;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class ImageBlock extends ThemePreviewPanel {

	private static final long serialVersionUID = -1246055594434382859L;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		// Stays 0 unless the numbering position is "outside". Then it is the stripped caption
		// width plus the numbering text indent, clamped at 0.
		float labelWidth = 0;

		applyNegativeMargin("normal", "image", "image_caption");

		final NumberingContext context = NumberingContext.createDefaultContext();
		final Style svgStyle = getStyle("image_caption").getStyle();
		final String rawNumber = svgStyle.getNumbering().formatNumber(context);
		// Removes every tag, matched non-greedily and across newlines, so only visible characters
		// are measured; for example "<b>Fig. 1</b>" becomes "Fig. 1".
		final String captionText = rawNumber.replaceAll("<(.|\\n)+?>", "");
		final ComputedStyle svgTextStyle = getStyle("image_caption_n");
		svgTextStyle.expandNumberingWidth(svgTextStyle.measureText(captionText));

		// The x shift applied after this is not reversed anywhere in this method, so the verse,
		// caption and image that follow all start from the shifted x.
		if ("outside".equals(svgStyle
				.getStringValue(PropertyType.NUMBERING_POSITION)))
			labelWidth = Math.max(0,
					svgTextStyle.measureText(captionText)
							+ svgTextStyle.getNumberingTextIndent());

		// points to screen pixels
		if (labelWidth > 0)
			setCursorX(getCursorX() + labelWidth * 96.0F / 72.0F);

		drawLabel(canvas, LocalizedPoemText.getVerseOne(getTextLocale()),
				"normal");

		final ComputedStyle figureStyle = getStyle("image");
		// Any other CAPTION_SIDE value, including none, puts the caption above the image; calling
		// equals on the literal also copes with a null value.
		final boolean bottomPositioned = "bottom"
				.equals(figureStyle.getStyle().getStringValue(
						PropertyType.CAPTION_SIDE));

		advanceByMax("normal", "image");

		if (!bottomPositioned) {
			drawLabel(canvas, rawNumber
					+ LocalizedPoemText.getCredits(getTextLocale()),
					"image_caption");
			// Only the top-caption case adds the caption's bottom margin here; the bottom case
			// adds its top margin after the image instead.
			advanceBy(getStyle("image_caption").getMarginBottom());
		}

		final String sampleImage = "preview.jpg";

		// Both are declared outside the try so the finally block can flush the image and close the
		// stream even when reading or drawing throws.
		BufferedImage image = null;
		InputStream inputStream = null;
		try {
			// A relative resource name is resolved against this class's package.
			image = ImageIO.read(inputStream = getClass().getResourceAsStream(
					sampleImage));

			float cursorX = getCursorX();
			// Right alignment puts the image's right edge at the content width minus the right
			// margin: 500 points is 666.67 px, so a 400 px image with no margin starts 266.67 px
			// right of the cursor.
			if ("right".equals(figureStyle
					.getTextAlign())) {
				cursorX += (500.0F * 96.0F / 72.0F)
						- image.getWidth();
				cursorX -= figureStyle.getMarginRight() * 96.0F / 72.0F;
			} else if ("center".equals(figureStyle
					.getTextAlign())) {
				// The centre case centres within the width left after both margins, then adds the
				// left margin. With margins 0 and a 400 px image: (666.67 - 400) / 2 = 133.33 px.
				cursorX += ((500.0F
						- figureStyle.getMarginLeft() - figureStyle
							.getMarginRight()) * 96.0F / 72.0F
						- image.getWidth()) / 2;
				cursorX += figureStyle.getMarginLeft() * 96.0F / 72.0F;
			} else
				cursorX += figureStyle.getMarginLeft() * 96.0F / 72.0F;

			// The int casts drop the fractional pixel, while cursorY keeps full precision and
			// grows by the image height in pixels.
			canvas.drawImage(image, (int) cursorX, (int) super.cursorY, null);
			super.cursorY += image.getHeight();
		} catch (IOException e) {
			// drawSamples declares no checked exceptions, so a read failure is rethrown unchecked.
			throw new RuntimeException(e);
		} finally {
			if (image != null)
				image.flush();
			AppUtils.textHelper.closeQuietly(inputStream);
		}

		if (bottomPositioned) {
			advanceBy(getStyle("image_caption").getMarginTop());
			drawLabel(canvas, rawNumber
					+ LocalizedPoemText.getCredits(getTextLocale()),
					"image_caption");
		}

		// Moves from the figure back to the closing normal verse.
		advanceByMax("image", "normal");

		drawLabel(canvas, LocalizedPoemText.getYearningVerse(getTextLocale()),
				"normal");
	}
}
