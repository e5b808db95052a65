/*
 * Writes one WordprocessingML w:style element for a style id and style type, taking its values
 * from a computed style held in the WordMaker's style cache. writeStyle works in a fixed order. It
 * first makes sure list types have numbering levels. It then picks the cache key and opens
 * w:style, followed by name, basedOn, next, uiPriority and qFormat. Paragraph properties come
 * next, but only for non-character types, then run properties, and table properties for TABLE
 * only. The WordMaker is the shared state: it supplies the numbering part, the style cache and the
 * locale. The private helpers writeBorder and borderStyleValue turn each border side into a w:pBdr
 * child.
 */
package com.zensario.word.defaults;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.PropertyType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Style;
import com.zensario.theme.UserStyleType;
import com.zensario.util.UnitConverter;
import com.zensario.word.StyleLookup;
import com.zensario.word.WordMaker;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;

public final class StyleWriter {

	/** style id */
	private final String styleId;

	/** style type */
	private final StyleType styleType;

	/** user style id (styleType == USER_STYLE) */
	private final String userStyleId;

	/**
	 * Supplies the style cache, the numbering part and the locale that writeStyle reads.
	 */
	private final WordMaker wordMaker;

	/**
	 * userStyleId is only read when styleType is USER_STYLE.
	 */
	public StyleWriter(final String styleId, final StyleType styleType, final String userStyleId, final WordMaker wordMaker) {
		this.styleId = styleId;
		this.styleType = styleType;
		this.userStyleId = userStyleId;
		this.wordMaker = wordMaker;
	}

	public final String getStyleId() {
		return this.styleId;
	}

	/**
	 * The computed style found for the lookup key is dereferenced without a null check, so the
	 * style cache must hold an entry for that key.
	 */
	public final void writeStyle(final XmlWriter xw) {

		// Both list types make sure the numbering part has a numbering level for their type
		// before the style element is written.
		if (styleType == StyleType.ORDERED_LIST) {
			wordMaker.getNumberingPart().ensureLevel(styleType);
		} else if (styleType == StyleType.UNORDERED_LIST) {
			wordMaker.getNumberingPart().ensureLevel(styleType);
		}

		// Picks the style cache key. FRONT_MATTER_TITLE and BACK_MATTER_TITLE reuse
		// "chapter_title". USER_STYLE uses userStyleId, and character types use their HTML tag.
		// CODE uses "code_block", and any other type uses its lower-cased enum name, so HEADING2
		// gives "heading2".
		final var lookupStyleType = (styleType == StyleType.FRONT_MATTER_TITLE || styleType == StyleType.BACK_MATTER_TITLE) ? StyleType.CHAPTER_TITLE.toString().toLowerCase() : (styleType == StyleType.USER_STYLE) ? userStyleId : styleType.isCharacter() ? styleType.getHtmlTag() : (styleType == StyleType.CODE) ? "code_block" : styleType.toString().toLowerCase();
		final var computedStyle = wordMaker.getStyleCache().getStyle(lookupStyleType);

		/////////////////////////////////////////////////////////////
		//
		// <w:style
		//
		/////////////////////////////////////////////////////////////
		xw.openTag("w:style", "w:type", styleType == StyleType.TABLE ? "table" : (styleType.isCharacter() || styleType == StyleType.FOOTNOTE_ITEM_N) ? "character" : (styleType == StyleType.USER_STYLE && UserStyleType.findByKey(userStyleId) != null) ? ((UserStyleType.findByKey(userStyleId).isCharacter()) ? "character" : (UserStyleType.findByKey(userStyleId).isTable()) ? "table" : "paragraph") : "paragraph", "w:default", (styleType == StyleType.NORMAL) ? "1" : null, "w:styleId", styleId);

		/////////////////////////////////////////////////////////////
		//
		// <w:name
		//
		/////////////////////////////////////////////////////////////
		xw.emptyTag("w:name", "w:val", (styleType == StyleType.NORMAL && !styleId.endsWith("_i")) ? "Normal" : (styleType == StyleType.CHAPTER_TITLE) ? "heading 1" : (styleType == StyleType.HEADING1) ? "heading 2" : (styleType == StyleType.HEADING2) ? "heading 3" : (styleType == StyleType.HEADING3) ? "heading 4" : (styleType == StyleType.HEADING4) ? "heading 5" : (styleType == StyleType.HEADING5) ? "heading 6" : (styleType == StyleType.ORDERED_LIST || styleType == StyleType.UNORDERED_LIST) ? "List Paragraph" : (styleType == StyleType.BLOCKQUOTE && !styleId.endsWith("_i")) ? "Quote" : (styleType == StyleType.TABLE && !styleId.endsWith("_i")) ? "Table Grid" : (styleType == StyleType.FOOTNOTE_ITEM) ? "footnote text" : (styleType == StyleType.FOOTNOTE_ITEM_N) ? "footnote reference" : (styleType == StyleType.LINK) ? "Hyperlink" : (styleType == StyleType.STRONG) ? "Intense Emphasis" : (styleType == StyleType.EMPHASIS) ? "Emphasis" : (styleType == StyleType.TOC_CHAPTER) ? "toc 1" : (styleType == StyleType.TOC_HEADING1) ? "toc 2" : (styleType == StyleType.TOC_HEADING2) ? "toc 3" : (styleType == StyleType.TOC_HEADING3) ? "toc 4" : (styleType == StyleType.TOC_HEADING4) ? "toc 5" : (styleType == StyleType.TOC_HEADING5) ? "toc 6" : (styleType == StyleType.USER_STYLE) ? ((UserStyleType.findByKey(userStyleId) == null) ? userStyleId : UserStyleType.findByKey(userStyleId).getDisplayName()) : styleType.getName() + "(" + styleType + ")" + (styleId.endsWith("_i") ? "indented" : ""));
		// Every style except NORMAL is based on the style with id "a".
		if (styleType != StyleType.NORMAL) {
			xw.emptyTag("w:basedOn", "w:val", "a");
		}
		// Block types such as code, pre, blockquote and the admonitions name themselves as the
		// next style, so a new paragraph keeps the style. All other types go back to "a".
		xw.emptyTag("w:next", "w:val", (styleType == StyleType.CODE || styleType == StyleType.COMMAND || styleType == StyleType.PRE || styleType == StyleType.BLOCKQUOTE || styleType == StyleType.EPIGRAPH || styleType == StyleType.NOTE || styleType == StyleType.BOX || styleType == StyleType.TIP || styleType == StyleType.CAUTION) ? styleId : "a");
		// Priorities run from 1 for NORMAL to 32 for LINK. The three title types share 4, every
		// TOC level gets 39, and any type not listed gets 99.
		xw.emptyTag("w:uiPriority", "w:val", styleType == StyleType.NORMAL ? 1 : styleType == StyleType.PART_TITLE ? 2 : styleType == StyleType.APPENDIX_TITLE ? 3 : styleType == StyleType.CHAPTER_TITLE ? 4 : styleType == StyleType.FRONT_MATTER_TITLE ? 4 : styleType == StyleType.BACK_MATTER_TITLE ? 4 : styleType == StyleType.HEADING1 ? 5 : styleType == StyleType.HEADING2 ? 6 : styleType == StyleType.HEADING3 ? 7 : styleType == StyleType.HEADING4 ? 8 : styleType == StyleType.HEADING5 ? 9 : styleType == StyleType.HEADLINE ? 10 : styleType == StyleType.CODE ? 11 : styleType == StyleType.COMMAND ? 12 : styleType == StyleType.PRE ? 13 : styleType == StyleType.BLOCKQUOTE ? 14 : styleType == StyleType.EPIGRAPH ? 15 : ((styleType == StyleType.ORDERED_LIST || styleType == StyleType.UNORDERED_LIST)) ? 16 : styleType == StyleType.DEFINITION_LIST_TERM ? 17 : styleType == StyleType.DEFINITION_LIST_DESCRIPTION ? 18 : styleType == StyleType.CALLOUT_LIST ? 19 : styleType == StyleType.STEP ? 20 : styleType == StyleType.NOTE ? 21 : styleType == StyleType.TIP ? 22 : styleType == StyleType.CAUTION ? 23 : styleType == StyleType.IMAGE ? 24 : styleType == StyleType.IMAGE_CAPTION ? 25 : styleType == StyleType.TABLE_CAPTION ? 26 : styleType == StyleType.FOOTNOTE_ITEM ? 27 : styleType == StyleType.FOOTNOTE_ITEM_N ? 28 : (styleType == StyleType.STRONG) ? 29 : (styleType == StyleType.EMPHASIS) ? 30 : (styleType == StyleType.SMALL) ? 31 : (styleType == StyleType.LINK) ? 32 : (styleType == StyleType.TOC_CHAPTER || styleType == StyleType.TOC_HEADING1 || styleType == StyleType.TOC_HEADING2 || styleType == StyleType.TOC_HEADING3 || styleType == StyleType.TOC_HEADING4 || styleType == StyleType.TOC_HEADING5) ? 39 : 99);
		xw.emptyTag("w:qFormat");

		/////////////////////////////////////////////////////////////
		//
		// <w:pPr>
		//
		/////////////////////////////////////////////////////////////
		if (!styleType.isCharacter() && !(styleType == StyleType.FOOTNOTE_ITEM_N)) {

			// Character types and the footnote reference number carry no paragraph properties.
			// Passing a name with a leading slash to openTag is how every element in this method
			// is closed.
			xw.openTag("w:pPr");

			// The Normal style sets these four paragraph flags to 0.
			if (styleType == StyleType.NORMAL) {

				xw.emptyTag("w:widowControl", "w:val", 0);
				xw.emptyTag("w:wordWrap", "w:val", 0);
				xw.emptyTag("w:autoSpaceDE", "w:val", 0);
				xw.emptyTag("w:autoSpaceDN", "w:val", 0);

			} else if (styleType.isHeading()) {

				// Headings are kept on the same page as the paragraph that follows.
				xw.emptyTag("w:keepNext");

				final Style styleComponent = computedStyle.getStyle();
				String orderedListType = styleComponent.getStringValue(PropertyType.LIST_STYLE_TYPE);
				final String orderedListNumberingFormat = styleComponent.getStringValue(PropertyType.NUMBERING_FORMAT);
				// A heading is numbered only when list-style-type is non-blank and not "none", and
				// a numbering format is also set; lacking either one, no w:numPr is written.
				final boolean isOrderedList = (StringUtils.isNotBlank(orderedListType) && !orderedListType.equals("none") && StringUtils.isNotBlank(orderedListNumberingFormat));

				/////////////////////////////////////////////////////////////
				//
				// Numbered Headings
				//
				/////////////////////////////////////////////////////////////
				if (isOrderedList) {

					xw.openTag("w:numPr");

					final var partWriter = wordMaker.getNumberingPart();
					// HEADING1 to HEADING5 map to levels 1 to 5, and CHAPTER_TITLE or any other
					// heading uses level 0. The numId comes from registering this type with the
					// numbering part.
					xw.emptyTag("w:ilvl", "w:val", (styleType == StyleType.HEADING1) ? 1 : (styleType == StyleType.HEADING2) ? 2 : (styleType == StyleType.HEADING3) ? 3 : (styleType == StyleType.HEADING4) ? 4 : (styleType == StyleType.HEADING5) ? 5 : 0);
					xw.emptyTag("w:numId", "w:val", partWriter.registerLevel(styleType));
					xw.openTag("/w:numPr");

				}

				// HEADING1 to HEADING5 take their number from the enum name ("HEADING1" becomes 1);
				// every other heading gets outline level 0.
				xw.emptyTag("w:outlineLvl", "w:val", styleType.toString().startsWith("HEADING") ? Integer.parseInt(styleType.toString().replaceFirst("HEADING", "")) : 0);

			}

			// A style that is not hyphenated gets a bare w:wordWrap.
			if (!computedStyle.isHyphenated()) {
				xw.emptyTag("w:wordWrap");
			}

			final String textAlign = computedStyle.getTextAlign();
			// "justify" is never written as w:jc; any other alignment value is passed through
			// unchanged.
			if (!"justify".equals(textAlign)) {
				xw.emptyTag("w:jc", "w:val", textAlign);
			}

			float marginTop = computedStyle.getMarginTop();
			float marginRight = computedStyle.getMarginRight();
			float marginBottom = computedStyle.getMarginBottom();
			float marginLeft = computedStyle.getMarginLeft();
			final Border borderThickness = computedStyle.getBorders();

			// When a non-table style has a left or right border, that side's padding is added to
			// its margin. For example, margin-left 10 plus padding-left 4 gives 14, which becomes
			// 280 twips later on.
			if ((styleType != StyleType.TABLE) && (borderThickness != Border.EMPTY)) {
				if (borderThickness.hasLeft()) {
					marginLeft += computedStyle.getPaddingLeft();
				}
				if (borderThickness.hasRight()) {
					marginRight += computedStyle.getPaddingRight();
				}
			}

			// table cells get no paragraph border
			Border fo_border = borderThickness;
			if ((styleType == StyleType.TABLE_HEADER_CELL) || (styleType == StyleType.TABLE_CELL)) {
				fo_border = Border.EMPTY;
			}

			// Title styles always get a bottom margin of 20 points, whatever the computed value.
			if (StyleLookup.isTitleStyle(styleType)) {
				marginBottom = 20;
			}

			// Points times 20 gives twips, so a 6pt top margin becomes before=120. w:line is in
			// 240ths of a line: line height 14 at font size 10 gives 240*14/10 = 336, truncated by
			// the int cast. A zero font size makes the float division infinite, and the cast then
			// clamps it to Integer.MAX_VALUE.
			xw.emptyTag("w:spacing", "w:before", Math.round(marginTop * 20), "w:after", Math.round(marginBottom * 20), "w:line", (int) (240 * computedStyle.getLineHeight() / computedStyle.getFontSize()), "w:lineRule", "auto");

			/////////////////////////////////////////////////////////////
			//
			// Unordered Lists and Indents
			//
			/////////////////////////////////////////////////////////////
			// "_i" styles are indented by the unordered list margin
			if (styleId.endsWith("_i")) {
				// The left margin of UNORDERED_LIST1's computed style is added, so 0 plus a list
				// margin of 18 gives 18. If the cache returns null, no indent is added.
				final ComputedStyle listComputedStyle = wordMaker.getStyleCache().getStyle(StyleType.UNORDERED_LIST1.toString().toLowerCase());
				if (listComputedStyle != null) {
					marginLeft += listComputedStyle.getMarginLeft();
				}
			}

			/////////////////////////////////////////////////////////////
			//
			// w:ind
			//
			/////////////////////////////////////////////////////////////
			switch (styleType) {
				// Chapter titles and HEADING1 to HEADING5 get no w:ind. FRONT_MATTER_TITLE and
				// BACK_MATTER_TITLE fall to the default case.
				case CHAPTER_TITLE:
				case HEADING1:
				case HEADING2:
				case HEADING3:
				case HEADING4:
				case HEADING5: {
					break;
				}
				case CALLOUT_LIST: {
					// Callout lists shift the left margin by another 100 twips, so a 15pt margin
					// gives 15*20+100 = 400. They hang by 200, which is two characters in
					// hangingChars' hundredths and 200 twips in w:hanging.
					xw.emptyTag("w:ind", "w:left", Math.round((marginLeft * 20) + 100), "w:right", Math.round(marginRight * 20), "w:hangingChars", 200, "w:hanging", 200);
					break;
				}
				default: {
					// A text indent of 12pt gives firstLine=240.
					xw.emptyTag("w:ind", "w:left", Math.round(marginLeft * 20), "w:right", Math.round(marginRight * 20), "w:firstLine", Math.round(computedStyle.getTextIndent() * 20));
				}
			}

			/////////////////////////////////////////////////////////////
			//
			// Borders
			//
			/////////////////////////////////////////////////////////////
			if (fo_border != Border.EMPTY && (fo_border.hasTop() || fo_border.hasRight() || fo_border.hasBottom() || fo_border.hasLeft() || fo_border.hasColors())) {
				// The border block is written when any side or a color is present. writeBorder
				// emits each side in top, right, bottom, left order, leaving out sides that are
				// missing or have no color.
				xw.openTag("w:pBdr");
				writeBorder(xw, "top", computedStyle, fo_border);
				writeBorder(xw, "right", computedStyle, fo_border);
				writeBorder(xw, "bottom", computedStyle, fo_border);
				writeBorder(xw, "left", computedStyle, fo_border);
				xw.openTag("/w:pBdr");

				Color fo_bgcolor = fo_border.getColor();
				// The border's color becomes the shading fill. If it is null, non-table styles
				// fall back to white; a TABLE with no color keeps null, so no w:shd is written.
				if ((fo_bgcolor == null) && (styleType != StyleType.TABLE)) {
					fo_bgcolor = Color.WHITE;
				}

				if (fo_bgcolor != null) {
					xw.emptyTag("w:shd", "w:val", "clear", "w:color", "auto", "w:fill", UnitConverter.toHex(fo_bgcolor));
				}
			}

			/////////////////////////////////////////////////////////////
			//
			// w:contextualSpacing
			//
			/////////////////////////////////////////////////////////////
			if ((styleType.isAdmonition()) || (styleType == StyleType.CODE) || (styleType == StyleType.COMMAND) || (styleType == StyleType.PRE) || (styleType == StyleType.BLOCKQUOTE) || (styleType == StyleType.EPIGRAPH) || (styleType == StyleType.ORDERED_LIST) || (styleType == StyleType.UNORDERED_LIST) || (styleType == StyleType.DEFINITION_LIST_TERM) || (styleType == StyleType.DEFINITION_LIST_DESCRIPTION) || (styleType == StyleType.CALLOUT_LIST) || (styleType == StyleType.STEP) || (styleType == StyleType.TABLE)) {
				// Consecutive paragraphs of the same style drop the before and after spacing
				// between them.
				xw.emptyTag("w:contextualSpacing");
			}

			xw.openTag("/w:pPr");

		}

		/////////////////////////////////////////////////////////////
		//
		// <w:rPr
		//
		/////////////////////////////////////////////////////////////
		xw.openTag("w:rPr");

		// Code types use Consolas throughout. All others use the major theme fonts with an East
		// Asian font from StyleLookup, and its flag is true for titles, headings and the three
		// caption types.
		if (styleType.isCode()) {
			xw.emptyTag("w:rFonts", "w:ascii", "Consolas", "w:eastAsia", "Consolas", "w:hAnsi", "Consolas");
		} else {
			xw.emptyTag("w:rFonts", "w:asciiTheme", "majorHAnsi", "w:eastAsia", StyleLookup.getEastAsiaFont(wordMaker.getLocale(), StyleLookup.isTitleStyle(styleType) || styleType.isHeading() || styleType == StyleType.IMAGE_CAPTION || styleType == StyleType.TABLE_CAPTION || styleType == StyleType.CODE_CAPTION), "w:hAnsiTheme", "majorHAnsi", "w:cstheme", "majorBidi");
		}

		float fontSize = computedStyle.getFontSize();
		String fontWeight = computedStyle.getFontStyle();
		Color color = computedStyle.getColor();

		// Title styles always use 22pt bold, overriding the computed size and weight.
		if (StyleLookup.isTitleStyle(styleType)) {
			fontSize = 22;
			fontWeight = "bold";
		}

		// No size is written at exactly 10pt or for the footnote reference. w:sz is in
		// half-points, so 11pt gives 22.
		if ((fontSize != 10) && !(styleType == StyleType.FOOTNOTE_ITEM_N)) {
			xw.emptyTag("w:sz", "w:val", Math.round(fontSize * 2));
		}
		// getFontStyle combines weight and slant in one value, so "bold_italic" writes both w:b
		// and w:i. Any other value writes neither.
		if ("bold".equals(fontWeight)) {
			xw.emptyTag("w:b");
		} else if ("italic".equals(fontWeight)) {
			xw.emptyTag("w:i");
		} else if ("bold_italic".equals(fontWeight)) {
			xw.emptyTag("w:b");
			xw.emptyTag("w:i");
		}
		if (color != null) {
			// The theme color "hyperlink" is set only for LINK; other types pass null.
			xw.emptyTag("w:color", "w:val", UnitConverter.toHex(color), "w:themeColor", (styleType == StyleType.LINK) ? "hyperlink" : null);
		}
		if (computedStyle.hasUnderline()) {
			xw.emptyTag("w:u", "w:val", "single");
		}
		if (computedStyle.hasLineThrough()) {
			xw.emptyTag("w:strike");
		}
		if (styleType == StyleType.FOOTNOTE_ITEM_N) {
			xw.emptyTag("w:vertAlign", "w:val", "superscript");
		}

		if (styleType == StyleType.KEYBOARD) {
			// Keyboard runs are shaded with the computed background color.
			xw.emptyTag("w:shd", "w:val", "clear", "w:color", "auto", "w:fill", UnitConverter.toHex(computedStyle.getBackgroundColor()));
		}

		xw.openTag("/w:rPr");

		// Tables get an 80-twip indent and 80-twip cell margins. Every outer and inside border is
		// single, sz 4 in eighths of a point (half a point), and RGB 187,187,187 gray.
		if (styleType == StyleType.TABLE) {

			xw.openTag("w:tblPr");
			xw.emptyTag("w:tblInd", "w:w", 80, "w:type", "dxa");

			xw.openTag("w:tblBorders");

			final String defaultBorderColor = UnitConverter.toHex(new Color(187, 187, 187));
			xw.emptyTag("w:top", "w:val", "single", "w:sz", 4, "w:space", 0, "w:color", defaultBorderColor);
			xw.emptyTag("w:left", "w:val", "single", "w:sz", 4, "w:space", 0, "w:color", defaultBorderColor);
			xw.emptyTag("w:bottom", "w:val", "single", "w:sz", 4, "w:space", 0, "w:color", defaultBorderColor);
			xw.emptyTag("w:right", "w:val", "single", "w:sz", 4, "w:space", 0, "w:color", defaultBorderColor);
			xw.emptyTag("w:insideH", "w:val", "single", "w:sz", 4, "w:space", 0, "w:color", defaultBorderColor);
			xw.emptyTag("w:insideV", "w:val", "single", "w:sz", 4, "w:space", 0, "w:color", defaultBorderColor);

			xw.openTag("/w:tblBorders");

			xw.openTag("w:tblCellMar");

			xw.emptyTag("w:top", "w:w", 80, "w:type", "dxa");
			xw.emptyTag("w:left", "w:w", 80, "w:type", "dxa");
			xw.emptyTag("w:bottom", "w:w", 80, "w:type", "dxa");
			xw.emptyTag("w:right", "w:w", 80, "w:type", "dxa");

			xw.openTag("/w:tblCellMar");

			xw.openTag("/w:tblPr");

		}

		xw.openTag("/w:style");

	}

	/**
	 * The side name selects that side's BorderSide and padding; an unknown name or a side not
	 * present writes nothing. Width 1.5 gives sz=12 in eighths of a point. Padding 5 with width 1
	 * gives space=4.
	 */
	private void writeBorder(final XmlWriter xw, final String side, final ComputedStyle computedStyle, final Border borderComponent) {

		BorderSide border = null;
		float padding = 0;
		if ("top".equals(side)) {
			if (borderComponent.hasTop()) {
				border = borderComponent.getTop();
				padding = computedStyle.getPaddingTop();
			}
		} else if ("right".equals(side)) {
			if (borderComponent.hasRight()) {
				border = borderComponent.getRight();
				padding = computedStyle.getPaddingRight();
			}
		} else if ("bottom".equals(side)) {
			if (borderComponent.hasBottom()) {
				border = borderComponent.getBottom();
				padding = computedStyle.getPaddingBottom();
			}
		} else if ("left".equals(side)) {
			if (borderComponent.hasLeft()) {
				border = borderComponent.getLeft();
				padding = computedStyle.getPaddingLeft();
			}
		}

		if (border != null) {
			if (border.getColor() != null) {
				xw.emptyTag("w:" + side, "w:val", borderStyleValue(border), "w:sz", Math.round(border.getWidth() * 8), "w:space", Math.round(padding - border.getWidth()), "w:color", UnitConverter.toHex(border.getColor()));
			}
		}

	}

	/**
	 * DOTTED maps to "dotted", DASHED to "dashSmallGap" and DOUBLE to "double". Every other style,
	 * including null, stays "single".
	 */
	private static String borderStyleValue(final BorderSide border) {
		String v = "single";
		final BorderStyleType foBorderStyle = border.getBorderStyle();
		if (foBorderStyle == BorderStyleType.DOTTED) {
			v = "dotted";
		} else if (foBorderStyle == BorderStyleType.DASHED) {
			v = "dashSmallGap";
		} else if (foBorderStyle == BorderStyleType.DOUBLE) {
			v = "double";
		}
		return v;
	}

}
