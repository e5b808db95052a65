/*
 * Lays out an image file or, when built from a string, a text paragraph as one flow component,
 * with an optional Caption attached through setTextWrap. accept checks whether the block fits
 * below a given Y, and layoutContent then draws it. Text is placed through the paragraph. Images
 * are loaded once by getImageLayout, then shrunk to the space left or moved to a new page, split
 * across pages when taller than the page content area, and registered with the float area when
 * floating. init must run before layout so the style and the shared layout of the paragraph and
 * caption are set.
 */
package com.zensario.pdf.component.floating;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.FloatType;
import com.zensario.pdf.component.text.Caption;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.syntax.objects.PdfImage;
import com.zensario.pdf.syntax.objects.PdfRectangle;

import java.awt.Color;
import java.io.File;

/**
 * Handles positioning and wrapping of images in the document flow.
 * Can also hold a text block in place of an image.
 */
public final class FloatingImage extends ContentComponent {
	/**
	 * Null for the text-block constructor, in which case getImageLayout returns null.
	 */
	private File file;
	/**
	 * Loaded and cached on the first getImageLayout call; later calls reuse it and ignore a
	 * different width.
	 */
	private PdfImage imageData;
	private FloatType floatType = FloatType.NONE;
	private Color color;
	/**
	 * Passed to every getHeightScaled and getWidthScaled call; false unless the two-argument
	 * constructor sets it.
	 */
	private boolean keepAspect;

	/**
	 * Set only by the text constructor; its presence selects the text branch in getHeight, accept
	 * and layoutContent.
	 */
	private Paragraph paragraph;
	/**
	 * Name handed to drawNamedImage with every drawn image or fragment.
	 */
	private String caption;

	/**
	 * Smallest fraction an image may be shrunk to so that it fits the rest of the page.
	 */
	private float scale = 0.60f;

	/**
	 * Caption drawn above or below depending on isCaptionOnTop; its measured space is added to
	 * every fit check.
	 */
	private Caption textWrap;

	public FloatingImage(File file) {
		this.file = file;
	}

	public FloatingImage(File file, boolean keepAspect) {
		this.file = file;
		this.keepAspect = keepAspect;
	}

	public FloatingImage(String text) {
		this.paragraph = new Paragraph(text);
	}

	/**
	 * At 1.0, the shrink branch in layoutContent never applies, because the fraction is capped at
	 * 1.0 and only reached when the image fits. An image that doesn't fit moves to a new page at
	 * full size.
	 */
	public final void setFullScale() {
		this.scale = 1.0f;
	}

	@Override
	protected final void init() {
		// The caption and paragraph get this component's layout here, so their measuring and
		// placing use the same cursor.
		this.setStyle(this.lookupStyle("image"));

		if (this.textWrap != null) {
			this.textWrap.setLayout(this.layout);
		}

		if (this.paragraph != null) {
			this.paragraph.setStyle(this.lookupStyle("normal"));
			this.paragraph.setLayout(this.layout);
		}
	}

	public final void setTextWrap(Caption wrap) {
		if (wrap != null) {
			wrap.setParent(this);
		}
		this.textWrap = wrap;
	}

	public final void setCaption(String val) {
		this.caption = val;
	}

	@Override
	public final float getHeight() {
		// Sum of the caption height, if any, and either the paragraph height or the scaled image
		// height. The image branch needs imageData already loaded by getImageLayout.
		float leftMargin = 0;

		if (this.textWrap != null) {
			leftMargin += this.textWrap.getHeight();
		}

		if (this.paragraph != null) {
			return leftMargin + this.paragraph.getHeight();
		}

		// The image branch adds the scaled image height to the caption height.
		return leftMargin + this.imageData.getHeightScaled(this.keepAspect);
	}

	public final void setColor(Color color) {
		this.color = color;
	}

	public final boolean isFloating() {
		return this.floatType != FloatType.NONE;
	}

	/**
	 * paragraph is set only in the constructor, so a text-built instance keeps NONE whatever type
	 * is passed and isFloating stays false.
	 */
	public final void setFloatType(FloatType type) {
		// text block does not float
		if (this.paragraph == null) {
			this.floatType = type;
		}
	}

	/**
	 * Determines if the image/text block can fit on the current page.
	 *
	 * @param startY current vertical cursor position
	 * @param availableWidth available width
	 */
	@Override
	public final boolean accept(float startY, float availableWidth) {
		var layout = this.layout.getCursor();

		// Text fits when its measured height plus top and bottom margins, plus caption space,
		// stays above the bottom limit.
		if (this.paragraph != null) {
			float textHeight = this.paragraph.measureSpace(availableWidth);
			float paddingHeight = this.paragraph.getStyle()
				.getMarginTop() + this.paragraph.getStyle()
				.getMarginBottom();
			float totalHeight = textHeight + paddingHeight;
			if (this.textWrap != null) {
				totalHeight += this.getTextSpace(availableWidth);
			}
			boolean isWithinBottomLimit = !layout.hasPassed(startY - totalHeight);

			return isWithinBottomLimit;
		}

		float textSpace = 0;
		if (this.textWrap != null) {
			// A floating image's caption wraps to the image width; otherwise it uses the full
			// available width.
			float textWidth = (this.isFloating() ? this.getImageLayout(availableWidth).getWidthScaled(
				this.keepAspect) : availableWidth);
			textSpace = this.getTextSpace(textWidth);
		}

		float actualImageHeight = this.getImageLayout(availableWidth).getHeightScaled(this.keepAspect);

		// image too large for any page
		if (this.layout.getPageContext()
			.getContentHeight() < actualImageHeight) {
			// No page could hold it whole, so it is accepted and layoutContent splits it across
			// pages.
			return true;
		}

		boolean isWithinBottomLimit = !layout.hasPassed(startY - (actualImageHeight + textSpace));
		// Example: with scale 0.60 and image height 200, if relativeTo gives 130 after caption
		// space, 130/200 = 0.65 ≥ 0.60, so the block is accepted and later shrunk.
		boolean isLargeEnoughRelative = isWithinBottomLimit || layout.relativeTo(startY - textSpace) / actualImageHeight >= this.scale;

		return isWithinBottomLimit || isLargeEnoughRelative;
	}

	/**
	 * Places the image or text block at the current cursor position.
	 */
	@Override
	protected final void layoutContent(float maxAvailable) {
		// Runs before either branch so text and image both start after the style spacing.
		this.applyStyleSpacing();

		if (this.paragraph != null) {
			// The caption goes before the paragraph. Because paragraph is set, drawFloatText does
			// not shift the cursor by the passed height.
			if (this.textWrap != null) {
				this.drawFloatText(maxAvailable, this.paragraph.measureSpace(maxAvailable), maxAvailable);
			}

			this.paragraph.placeIn(maxAvailable);
			return;
		}

		PdfImage actualImage = this.getImageLayout(maxAvailable);
		float actualImageHeight = actualImage.getHeightScaled(this.keepAspect);
		float actualImageWidth = actualImage.getWidthScaled(this.keepAspect);

		float textSpace = 0;
		if (this.textWrap != null) {
			textSpace = this.getTextSpace(this.isFloating() ? actualImageWidth : maxAvailable);
		}

		PageArea pageContext = this.layout.getPageContext();

		// image taller than page: needs manual fragmentation
		if (pageContext.getContentHeight() < actualImageHeight) {
			// Room left on this page after reserving caption space; the first fragment shows this
			// much of the image.
			float spaceFirstPage = this.layout.getCursor()
				.relativeTo(this.layout.getCurrentY() - textSpace);
			float startX = this.layout.getCurrentX();
			if (this.textWrap != null && this.textWrap.isCaptionOnTop()) {
				this.drawFloatText(actualImageWidth, actualImageHeight, maxAvailable);
			}
			float alignedX = this.alignX(maxAvailable, actualImageWidth, startX);

			float shift = 0, remainingHeight = actualImageHeight;
			boolean isFirstPage = true;

			// draw image across multiple pages until remainingHeight is zero
			while (remainingHeight > 0) {
				float currentSpace, currentStartY, step;
				// draw current available height fragment
				if (isFirstPage) {
					isFirstPage = false;
					currentSpace = this.layout.getCurrentY();
					step = spaceFirstPage;
					currentStartY = this.layout.getCurrentY() - spaceFirstPage;
				} else {
					this.layout.takePage();
					currentSpace = pageContext.getContentTop() + actualImageHeight - remainingHeight;
					step = pageContext.getContentHeight();
					// On the final pass this is the height of the slice drawn on that page.
					shift = remainingHeight;
					currentStartY = pageContext.getContentBottom();
				}
				// Clips to full page width between this fragment's start Y and the content top,
				// hiding the slices above and below.
				var clippingBox = new PdfRectangle(0, currentStartY, this.layout.getPageContext()
					.getPageWidth(), pageContext.getContentTop());
				this.layout.getCursorMetrics()
					.drawNamedImage(actualImage, this.caption, alignedX, currentSpace, false,
						actualImageWidth / actualImage.getNaturalWidth(), clippingBox);
				remainingHeight -= step;
			}

			if (this.textWrap != null && !this.textWrap.isCaptionOnTop()) {
				this.drawFloatText(actualImageWidth, actualImageHeight, maxAvailable);
			}
			// Moves the cursor below the last slice drawn.
			this.layout.moveBy(0.0F, -shift);
			return;
		}

		// Fits a page but not the space left. Example: 90 left for height 200 gives 0.45 < 0.60,
		// so a new page is taken at full size; at 0.70 the image would be scaled to 70%.
		if (this.layout.cannotFit(actualImageHeight + textSpace)) {
			// not enough space for the image
			float spaceFraction = Math.min(1.0f, this.layout.getCursor()
				.relativeTo(this.layout.getCurrentY() - textSpace) / actualImageHeight);
			if (spaceFraction < this.scale) {
				this.layout.takePage();
			} else {
				actualImageWidth *= spaceFraction;
				actualImageHeight *= spaceFraction;
			}
		}

		float startX = this.layout.getCurrentX();
		// Kept so a floating image can return the cursor to its top afterwards.
		float startY = this.layout.getCurrentY();
		if (this.textWrap != null && this.textWrap.isCaptionOnTop()) {
			this.drawFloatText(actualImageWidth, actualImageHeight, maxAvailable);
		}

		float alignedX = this.alignX(maxAvailable, actualImageWidth, startX);
		this.layout.getCursorMetrics()
			.drawNamedImage(actualImage, this.caption, alignedX, this.layout.getCurrentY(),
				true, actualImageHeight / actualImage.getNaturalHeight(), null);

		if (this.textWrap != null && !this.textWrap.isCaptionOnTop()) {
			this.drawFloatText(actualImageWidth, actualImageHeight, maxAvailable);
		}

		// Non-floating images push the cursor below themselves. Floating ones restore Y and
		// reserve their box, caption space included, in the float area.
		if (this.floatType == FloatType.NONE) {
			this.layout.moveBy(0.0F, -actualImageHeight);
		} else {
			this.layout.setCurrentY(startY);
			float xShift = 0.0F;
			// When indented, the reserved box is widened leftwards to the X that getTopPosition
			// returns for the page.
			if (this.isIndented()) {
				xShift = this.layout.getCurrentX() - pageContext.getTopPosition(this.layout.getPage());
			}

			var floatArea = this.layout.getFloatArea();
			floatArea.place(this.floatType, maxAvailable, this.layout.getCurrentX() - xShift,
				startY, actualImageWidth + xShift, actualImageHeight + textSpace);
		}
	}

	/**
	 * Float type overrides the style's text-align. Example: width 500, element 300, x 50: right
	 * gives 250, center 150, left stays 50.
	 */
	private float alignX(float remainingWidth, float elementWidth, float x) {
		String expectedAlign = this.getStyle()
			.getTextAlign();
		if (this.floatType == FloatType.LEFT) {
			expectedAlign = "left";
		} else if (this.floatType == FloatType.RIGHT) {
			expectedAlign = "right";
		}

		if ("right".equals(expectedAlign)) {
			x += remainingWidth - elementWidth;
		} else if ("center".equals(expectedAlign)) {
			x += (remainingWidth - elementWidth) / 2.0F;
		}

		return x;
	}

	/**
	 * Caption height at width x, including its space before and after.
	 */
	private float getTextSpace(float x) {
		return this.textWrap.getSpaceBefore() + this.textWrap.getSpaceAfter() + this.textWrap.measureSpace(x);
	}

	private void drawFloatText(float textWidth, float fragmentHeight, float maxAvailable) {
		// For a caption below an image, the cursor sits at the image top here. It moves down by
		// fragmentHeight first and back up at the end, leaving Y as the image logic expects.
		if (this.paragraph == null && !this.textWrap.isCaptionOnTop()) {
			this.layout.moveBy(0, -fragmentHeight);
		}

		float leftBound = 0.0F;
		if (this.isFloating()) {
			// A right float moves the caption over to the image column and moves back after
			// placing it.
			if (FloatType.RIGHT == this.floatType) {
				leftBound = maxAvailable - textWidth;
				this.layout.moveBy(leftBound, 0);
			}

			maxAvailable = textWidth;
		}

		float originalMarginTop = this.textWrap.getSpaceBefore();
		float originalMarginBottom = this.textWrap.getSpaceAfter();

		// Caption spacing is applied by moving the cursor around placeIn.
		this.layout.moveBy(0, -originalMarginTop);
		this.textWrap.placeIn(maxAvailable);
		this.layout.moveBy(0, -originalMarginBottom);

		if (leftBound != 0) {
			this.layout.moveBy(-leftBound, 0);
		}

		if (this.paragraph == null && !this.textWrap.isCaptionOnTop()) {
			this.layout.moveBy(0, fragmentHeight);
		}
	}

	/**
	 * setScale uses only the width of the first call, since the result is cached.
	 */
	public final PdfImage getImageLayout(float maxAvailable) {
		if (this.file == null) {
			return null;
		}

		if (this.imageData == null) {
			this.imageData = this.layout.getDocument()
				.getLayout()
				.createImage(this.file, this.color);
			this.imageData.setScale(maxAvailable);
		}

		return this.imageData;
	}
}
