/*
 * Stores four fixed corner radii, with has* checks that test for non-zero and plain getters, and
 * turns a single corner radius property into CSS text.
 */
package com.zensario.theme;

public final class BorderRadius {

	public static final BorderRadius ZERO = new BorderRadius(0, 0, 0, 0);

	/**
	 * Maps the property's corner type to its vertical and horizontal words and formats standard,
	 * -webkit- and -moz- declarations. For top-right with value 4px it yields
	 * "border-top-right-radius: 4px; -webkit-border-top-right-radius: 4px;
	 * -moz-border-radius-topright: 4px", with no closing semicolon. Non-radius types and unlisted
	 * radius types give null.
	 */
	static String borderRadiusCss(CssProperty property) { 
		PropertyType type = property.getType();
		if( !type.isBorderRadius() ) {
			return null;
		}

		String vertical, horizontal;
		switch (type) {
		case BORDER_TOP_LEFT_RADIUS:
			vertical = "top";
			horizontal = "left";
			break;

		case BORDER_TOP_RIGHT_RADIUS:
			vertical = "top";
			horizontal = "right";
			break;

		case BORDER_BOTTOM_RIGHT_RADIUS:
			vertical = "bottom";
			horizontal = "right";
			break;

		case BORDER_BOTTOM_LEFT_RADIUS:
			vertical = "bottom";
			horizontal = "left";
			break;

		default:
			return null;
		}
		
		return String.format(
				"border-%2$s-%3$s-radius: %1$s; -webkit-border-%2$s-%3$s-radius: %1$s; "
				+ "-moz-border-radius-%2$s%3$s: %1$s", property.getValue(), vertical, horizontal);
	}
	
	private final float topLeft;

	private final float topRight;

	private final float bottomRight;

	private final float bottomLeft;

	/**
	 * Arguments run clockwise from top-left, the same order as the CSS border-radius shorthand.
	 */
	public BorderRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		this.topLeft = topLeft;
		this.topRight = topRight;
		this.bottomRight = bottomRight;
		this.bottomLeft = bottomLeft;
	}

	public final boolean hasTopLeft() {
		return topLeft != 0;
	}

	public final float getTopLeft() {
		return topLeft;
	}

	public final boolean hasTopRight() {
		return topRight != 0;
	}

	public final float getTopRight() {
		return topRight;
	}

	public final boolean hasBottomRight() {
		return bottomRight != 0;
	}

	public final float getBottomRight() {
		return bottomRight;
	}

	public final boolean hasBottomLeft() {
		return bottomLeft != 0;
	}

	public final float getBottomLeft() {
		return bottomLeft;
	}

}
