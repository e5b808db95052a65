/*
 * Enumerates theme style properties, from backgrounds, borders and fonts to numbering and table
 * settings. Each constant maps to a hyphenated lowercase name. Two predicates group the four
 * corner radii and the numbering properties.
 */
package com.zensario.theme;

public enum PropertyType
{
    ALIGN_TABLE,

    BACKGROUND_COLOR,
	BACKGROUND_IMAGE,
	BACKGROUND_POSITION,
	BACKGROUND_REPEAT,

    BORDER_TOP,
    BORDER_RIGHT,
    BORDER_BOTTOM,
    BORDER_LEFT,

    BORDER_TOP_COLOR,
    BORDER_TOP_WIDTH,
    BORDER_TOP_STYLE,

    BORDER_RIGHT_COLOR,
    BORDER_RIGHT_WIDTH,
    BORDER_RIGHT_STYLE,
    
    BORDER_BOTTOM_COLOR,
    BORDER_BOTTOM_WIDTH,
    BORDER_BOTTOM_STYLE,

    BORDER_LEFT_COLOR,
    BORDER_LEFT_WIDTH,
    BORDER_LEFT_STYLE,

    BORDER_TOP_LEFT_RADIUS,
    BORDER_TOP_RIGHT_RADIUS,
    BORDER_BOTTOM_RIGHT_RADIUS,
    BORDER_BOTTOM_LEFT_RADIUS,

    BORDER_RADIUS,

    BORDER_RADIUS_BOTTOM,
    BORDER_RADIUS_LEFT,
    BORDER_RADIUS_RIGHT,
    BORDER_RADIUS_TOP,

    BOX_SHADOW,

    CAPTION_SIDE,

	COLOR,
    DISPLAY,
	FLOAT,
	FONT_FAMILY,
	FONT_HEADING_FAMILY,
	FONT_MONOSPACE_FAMILY,
	FONT_SIZE,
	FONT_STYLE,
	FONT_WEIGHT,

	LINE_HEIGHT,
	LETTER_SPACING,
	WORD_SPACING,

	HEIGHT,
	LABEL,

    MARGIN_BOTTOM,
    MARGIN_LEFT,
    MARGIN_RIGHT,
    MARGIN_TOP,

	LIST_STYLE_TYPE,
	LIST_STYLE_POSITION,

    NUMBERING_ALIGNMENT,
    NUMBERING_COLOR,
    NUMBERING_FONT_FAMILY,
    NUMBERING_FONT_SIZE,
    NUMBERING_FONT_STYLE,
    NUMBERING_FONT_WEIGHT,
    NUMBERING_FORMAT,
    NUMBERING_POSITION,
    NUMBERING_TEXT_INDENT,

    OPACITY,

	THICKNESS,

    PADDING_BOTTOM,
    PADDING_LEFT,
    PADDING_RIGHT,
    PADDING_TOP,

    SEPARATOR,

	TEXT_ALIGN,
    TEXT_DECORATION,
	TEXT_INDENT,

	HYPHENS,
	LINE_BREAK,
	WORD_BREAK,

	WIDTH,
	COLUMN_COUNT,
	NUMBERING_WIDTH,
	PAGE_NUMBER_WIDTH,

	VERTICAL_ALIGN,
	SECTION_INDENT,
	TABLE_FOOTNOTE,

	RIGHT_BORDER_OF_LAST_CELL;

	public final String getName()
	{
	    // BORDER_TOP_LEFT_RADIUS becomes "border-top-left-radius".
	    return toString().toLowerCase().replace('_', '-');
	}

	public final boolean isBorderRadius()
    {
	    // Only the four corner constants match. BORDER_RADIUS and the side constants such as
	    // BORDER_RADIUS_TOP return false.
	    return this == BORDER_TOP_LEFT_RADIUS
            || this == BORDER_TOP_RIGHT_RADIUS
	        || this == BORDER_BOTTOM_RIGHT_RADIUS
            || this == BORDER_BOTTOM_LEFT_RADIUS;
	}

	public final boolean isForNumbering()
    {
	    // This matches by name prefix, so NUMBERING_WIDTH counts alongside the nine grouped
	    // NUMBERING_ constants, making ten in all.
	    return toString().startsWith("NUMBERING_");
    }
}
