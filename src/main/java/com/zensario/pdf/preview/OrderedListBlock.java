/*
 * Draws an ordered-list sample between normal verses. First comes a flat three-item list at level
 * 1, then a verse, then a list that nests to level 3 and steps back out to level 1. Every number
 * is formatted through formatNumber with one shared NumberingContext, and resetLowerCounters is
 * called on it before each list. Items are shifted right by labelWidth, and nested levels add the
 * parent level's left margin. Each shift is subtracted again under the same condition, so the
 * verses return to the original x.
 */
package com.zensario.pdf.preview;

import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.html.LocalizedPoemText;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.awt.Graphics2D;

public final class OrderedListBlock extends ThemePreviewPanel {

	private static final long serialVersionUID = 6571057006431269904L;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		applyNegativeMargin("normal", "ordered_list", "ordered_list1",
				"ordered_list2", "ordered_list3");

		drawLabel(canvas, LocalizedPoemText.getVerseOne(getTextLocale()),
				"normal");
		advanceByMax("normal", "ordered_list");

		final NumberingContext context = NumberingContext.createDefaultContext();
		final Style bulletListStyle = getStyle("ordered_list1").getStyle();

		final String rawNumber = bulletListStyle.getNumbering().formatNumber(
				context);
		// Tags are stripped non-greedily and across newlines so only the visible number text is
		// measured.
		final String bulletText = rawNumber.replaceAll("<(.|\\n)+?>", "");
		final ComputedStyle bulletTextStyle = getStyle("ordered_list1_n");
		bulletTextStyle.expandNumberingWidth(bulletTextStyle
				.measureText(bulletText));

		// Starts at the level-1 left margin. With an outside number it shrinks by the number's
		// width and indent: 18 - (12 + 4) = 2 points, or 2.67 px. A result of 0 or less applies no
		// shift.
		float labelWidth = getStyle("ordered_list1").getMarginLeft();
		if ("outside".equals(bulletListStyle
				.getStringValue(PropertyType.NUMBERING_POSITION)))
			labelWidth -= bulletTextStyle.getNumberingWidth()
					+ bulletTextStyle.getNumberingTextIndent();

		// points to screen pixels
		if (labelWidth > 0)
			setCursorX(getCursorX() + labelWidth * 96.0F / 72.0F);

		// Indices 0 to 7 are read below, so the array needs at least eight entries.
		final String[] informationLiteracy = LocalizedPoemText
				.getKeywords(getTextLocale());

		// Called on the shared context before each list, so the second list gets the same reset as
		// the first.
		context.resetLowerCounters(StyleType.ORDERED_LIST);
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST1, context)
				+ informationLiteracy[0], "ordered_list1");
		advanceByMax("ordered_list1", "ordered_list1");
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST1, context)
				+ informationLiteracy[1], "ordered_list1");
		advanceByMax("ordered_list1", "ordered_list1");
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST1, context)
				+ informationLiteracy[2], "ordered_list1");

		// Uses the same condition as the shift, so x returns to exactly where it was before the
		// list.
		if (labelWidth > 0)
			setCursorX(getCursorX() - labelWidth * 96.0F / 72.0F);

		advanceByMax("ordered_list", "normal");
		drawLabel(canvas, LocalizedPoemText.getVerseTwo(getTextLocale()),
				"normal");
		advanceByMax("normal", "ordered_list");

		if (labelWidth > 0)
			setCursorX(getCursorX() + labelWidth * 96.0F / 72.0F);

		context.resetLowerCounters(StyleType.ORDERED_LIST);
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST1, context)
				+ informationLiteracy[0], "ordered_list1");
		advanceByMax("ordered_list1", "ordered_list2");

		// The level-2 indent is the level-1 left margin converted to pixels. It is subtracted at
		// the matching step back to level 1.
		setCursorX(getCursorX() + getStyle("ordered_list1").getMarginLeft()
				* 96.0F / 72.0F);

		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST2, context)
				+ informationLiteracy[3], "ordered_list2");
		advanceByMax("ordered_list2", "ordered_list3");

		// The level-3 indent stacks on top of the level-2 one. The two are removed in reverse
		// order on the way out.
		setCursorX(getCursorX() + getStyle("ordered_list2").getMarginLeft()
				* 96.0F / 72.0F);

		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST3, context)
				+ informationLiteracy[4], "ordered_list3");
		advanceByMax("ordered_list3", "ordered_list3");
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST3, context)
				+ informationLiteracy[5], "ordered_list3");
		advanceByMax("ordered_list3", "ordered_list3");
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST3, context)
				+ informationLiteracy[6], "ordered_list3");
		advanceByMax("ordered_list3", "ordered_list2");

		setCursorX(getCursorX() - getStyle("ordered_list2").getMarginLeft()
				* 96.0F / 72.0F);

		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST2, context)
				+ informationLiteracy[7], "ordered_list2");
		advanceByMax("ordered_list2", "ordered_list1");

		setCursorX(getCursorX() - getStyle("ordered_list1").getMarginLeft()
				* 96.0F / 72.0F);

		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST1, context)
				+ informationLiteracy[1], "ordered_list1");
		advanceByMax("ordered_list1", "ordered_list1");
		drawLabel(canvas, formatNumber(StyleType.ORDERED_LIST1, context)
				+ informationLiteracy[2], "ordered_list1");

		if (labelWidth > 0)
			setCursorX(getCursorX() - labelWidth * 96.0F / 72.0F);

		advanceByMax("ordered_list", "normal");
		drawLabel(canvas, LocalizedPoemText
				.getYearningVerse(getTextLocale()), "normal");
	}

	/**
	 * Returns "" for a null type. Otherwise it takes the enum name in lower case as the style
	 * name, for example ORDERED_LIST2 becomes "ordered_list2", and reads "ordered_list2_n" for the
	 * number. It first measures the number formatted with the false flag to widen that numbering
	 * width, then returns the number formatted with the context alone.
	 */
	private String formatNumber(final StyleType styleType,
			final NumberingContext context) {
		String text = "";
		if (styleType != null) {
			final String styleName = styleType.toString().toLowerCase();
			final ComputedStyle computedStyle = getStyle(styleName);
			final ComputedStyle numberStyle = getStyle(styleName + "_n");
			final SectionNumber number = new SectionNumber(styleType,
					computedStyle.getNumberingFormat(), computedStyle
							.getListStyleType());
			numberStyle.expandNumberingWidth(numberStyle.measureText(number
					.formatNumber(context, false)));
			text = number.formatNumber(context);
		}
		return text;
	}
}
