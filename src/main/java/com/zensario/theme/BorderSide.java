/*
 * Holds one border edge's color, width, style and side. Only the style can change after
 * construction, through setBorderStyle.
 */
package com.zensario.theme;

import java.awt.Color;

public final class BorderSide {
	private final Color color;
	private BorderStyleType borderStyle;
	private final float width;
	private final Side side;

	/**
	 * The shorter constructors fill in SOLID as the style and then TOP as the side, each passing
	 * on to the four-argument constructor.
	 */
	public BorderSide(final Color pColor, final float pWidth) {
		this(pColor, pWidth, BorderStyleType.SOLID);
	}

	public BorderSide(final Color pColor, final float pWidth, final BorderStyleType pBorderStyle) {
		this(pColor, pWidth, pBorderStyle, Side.TOP);
	}

	public BorderSide(final Color pColor, final float pWidth, final BorderStyleType pBorderStyle, final Side pSide) {
		color = pColor;
		width = pWidth;
		borderStyle = pBorderStyle;
		side = pSide;
	}

	public final Color getColor() {
		return color;
	}

	public final float getWidth() {
		return width;
	}

	public final BorderStyleType getBorderStyle() {
		return borderStyle;
	}

	public final void setBorderStyle(final BorderStyleType pBorderStyle) {
		borderStyle = pBorderStyle;
	}

	public final boolean isDouble() {
		return borderStyle == BorderStyleType.DOUBLE;
	}

	public final Side getSide() {
		return side;
	}

	/**
	 * A border counts as visible only if its style is not NONE and its width is above zero, so a
	 * SOLID border of width 0 is still hidden.
	 */
	public final boolean isVisible() {
		return borderStyle != BorderStyleType.NONE && width > 0;
	}

	@Override
	public final String toString() {
		return "[" + width + " " + borderStyle + " " + color + " " + side + "]";
	}
}
