/*
 * Draws a themed unordered-list sample: paragraphs framing two lists, the second of which nests
 * three levels deep. The cursor x is shifted by a computed list indent and by each parent's left
 * margin when a level starts. Each of those shifts is undone on the way back out, so the shifts
 * must stay paired or later lines drift. formatBullet widens the "_n" style's numbering width to
 * fit its bullet and returns the bullet text that is put in front of each item.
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

public final class UnorderedListPreview extends ThemePreviewPanel {
	private static final long serialVersionUID = 1516110216637441378L;

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		final String k1 = "normal";
		final String k2 = "unordered_list";
		final String k3 = "unordered_list1";
		final String k4 = "unordered_list2";
		final String lk = "unordered_list3";
		applyNegativeMargin(k1, k2, k3, k4, lk);
		drawLabel(canvas, LocalizedPoemText.getVerseOne(getTextLocale()), k1);
		advanceByMax(k1, k2);

		final NumberingContext context = NumberingContext.createDefaultContext();
		final ComputedStyle style3 = getStyle(k3);
		final Style listStyle = style3.getStyle();
		// Strips markup tags so that only the visible bullet characters are measured.
		final String bullet = listStyle.getNumbering().formatNumber(context)
				.replaceAll("<(.|\\n)+?>", "");
		final ComputedStyle style4 = getStyle(k3 + "_n");
		style4.expandNumberingWidth(style4.measureText(bullet));

		/* List indentation, less the bullet width when the bullet is outside. */
		float marginLeft = getStyle(k3).getMarginLeft();
		if ("outside".equals(listStyle.getStringValue(PropertyType.NUMBERING_POSITION))) {
			// An outside bullet hangs into the margin, so the indent is reduced by the bullet
			// width and text indent; for example, margin 30, bullet 8 and indent 4 give 18, and a
			// result of zero or less means no shift.
			marginLeft -= style4.measureText(bullet) + style4.getNumberingTextIndent();
		}

		/* Align list text below rather than past bullet. */
		if (marginLeft > 0) {
			setCursorX(getCursorX() + toPixels(marginLeft));
		}

		/* Sample texts for the list items. */
		final String[] textStrings = LocalizedPoemText.getKeywords(getTextLocale());
		// Resetting the counters below the list type makes each list start its numbering afresh.
		context.resetLowerCounters(StyleType.UNORDERED_LIST);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST1, context) + textStrings[0], k3);
		advanceByMax(k3, k3);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST1, context) + textStrings[1], k3);
		advanceByMax(k3, k3);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST1, context) + textStrings[2], k3);

		/* Undo numbering adjustment. */
		if (marginLeft > 0) {
			setCursorX(getCursorX() - toPixels(marginLeft));
		}

		advanceByMax(k2, k1);
		drawLabel(canvas, LocalizedPoemText.getVerseTwo(getTextLocale()), k1);
		advanceByMax(k1, k2);

		/* Adjust list indentation back. */
		if (marginLeft > 0) {
			setCursorX(getCursorX() + toPixels(marginLeft));
		}
		/* Level 1 list items. */
		context.resetLowerCounters(StyleType.UNORDERED_LIST);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST1, context) + textStrings[0], k3);
		advanceByMax(k3, k4);

		/* Indent by the parent's left margin. */
		setCursorX(getCursorX() + toPixels(getStyle(k3).getMarginLeft()));

		/* Level 2 list items (indented by left margin). */
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST2, context) + textStrings[3], k4);

		advanceByMax(k4, lk);
		setCursorX(getCursorX() + toPixels(getStyle(k4).getMarginLeft()));

		/* Level 3 list items (indented by left margin). */
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST3, context) + textStrings[4], lk);
		advanceByMax(lk, lk);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST3, context) + textStrings[5], lk);
		advanceByMax(lk, lk);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST3, context) + textStrings[6], lk);
		advanceByMax(lk, k4);
		setCursorX(getCursorX() - toPixels(getStyle(k4).getMarginLeft()));

		/* Return to level 2 and 1. */
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST2, context) + textStrings[7], k4);
		advanceByMax(k4, k3);

		// Removes the level-1 margin added for the nested items, so these items line up with the
		// first item of the list.
		setCursorX(getCursorX() - toPixels(getStyle(k3).getMarginLeft()));
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST1, context) + textStrings[0], k3);
		advanceByMax(k3, k3);
		drawLabel(canvas, formatBullet(StyleType.UNORDERED_LIST1, context) + textStrings[1], k3);

		/* Undo numbering adjustment. */
		if (marginLeft > 0) {
			setCursorX(getCursorX() - toPixels(marginLeft));
		}

		advanceByMax(k2, k1);
		drawLabel(canvas, LocalizedPoemText.getYearningVerse(getTextLocale()), k1);

	}

	/**
	 * Returns an empty string for a null type.
	 */
	private String formatBullet(final StyleType type, final NumberingContext context) {
		String result = "";
		if (null != type) {
			final String sc = type.toString().toLowerCase();
			final ComputedStyle style3 = getStyle(sc);
			final ComputedStyle style4 = getStyle(sc + "_n");
			final SectionNumber number3 = new SectionNumber(type, style3.getNumberingFormat(),
					style3.getListStyleType());
			// Measures one formatted form of the bullet to widen the "_n" style, while the form
			// returned comes from the one-argument formatNumber.
			final String bullet = number3.formatNumber(context, false);
			style4.expandNumberingWidth(style4.measureText(bullet));
			result =  number3.formatNumber(context);

		}
		return result;
	}

}
