/*
 * Previews five heading levels, each followed by a normal paragraph. A first pass formats each
 * level's number and widens the matching _n numbering style to fit it. For outside numbering, it
 * also shifts the whole preview right by the widest number plus its indent. A second pass draws
 * each numbered heading, then the paragraph indented by that level's section indent.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.html.LocalizedPoemText;
import com.zensario.theme.numbering.NumberingContext;

import java.awt.Graphics2D;

/**
 * HeadingBlock draw heading element.
 */
public class HeadingBlock extends ThemePreviewPanel {
	private static final long serialVersionUID = -5273933479168786154L;

	@Override
	protected final void drawSamples(final Graphics2D graphics) {
		final String[] numbers;
		final String[] names;
		final StyleOverlay overlay;
		NumberingContext ctx;
		float xOfs;

		// normal sits last so that names[i + 1] is still valid when advancing after the fifth
		// heading.
		names = new String[] { "heading1", "heading2", "heading3", "heading4", "heading5", "normal" };
		applyNegativeMargin(names);

		numbers = new String[5];
		ctx = NumberingContext.createDefaultContext();
		xOfs = 0;
		for (int i = 0; i < numbers.length; ++i) {
			final ComputedStyle nStyle;
			final Style style;
			String text;

			style = getStyle(names[i]).getStyle();

			numbers[i] = style.getNumbering().formatNumber(ctx);
			// Removes markup, turning <b>1</b> into 1, so only the visible text is measured.
			text = numbers[i].replaceAll("<(.|\\n)+?>", "");
			nStyle = getStyle(names[i] + "_n");
			nStyle.expandNumberingWidth(nStyle.measureText(text));
			if ("outside".equals(style.getStringValue(PropertyType.NUMBERING_POSITION))) {
				xOfs = Math.max(xOfs, nStyle.measureText(text) + nStyle.getNumberingTextIndent());
			}
		}
		if (xOfs > 0) {
			setCursorX(getCursorX() + xOfs * 96.0F / 72.0F);
		}

		// getStyle must return a StyleOverlay for normal, because its left margin is changed and
		// then restored around each paragraph.
		overlay = (StyleOverlay) getStyle("normal");

		for (int i = 0; i < numbers.length; ++i) {
			float tmp;

			drawBoxed(graphics, numbers[i] + LocalizedPoemText.getTitle(getTextLocale()), names[i]);
			advanceByMax(names[i], "normal");

			tmp = overlay.getMarginLeft();
			overlay.setMarginLeft(tmp + getStyle("heading" + (i + 1)).getStyle().getFloatValue(PropertyType.SECTION_INDENT));
			drawLabel(graphics, LocalizedPoemText.getVerseOne(getTextLocale()), "normal");
			overlay.setMarginLeft(tmp);

			advanceByMax("normal", names[i + 1]);
		}
	}
}
