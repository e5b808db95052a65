/*
 * Holds a mutable border: optional colors, one BorderSide per edge and a corner radius. The has*
 * checks count an edge only when its side is non-null and visible, while the getters return
 * whatever was set. copy makes a shallow duplicate.
 */
package com.zensario.theme;

import java.awt.Color;

public final class Border {

	public static final Border EMPTY = new Border();

	/**
	 * Kept exactly as passed to setColors; null or empty means no color, and getColor reads only
	 * the first entry.
	 */
	private Color[] colors;

	private BorderSide top, right, bottom, left;

	/**
	 * Starts as the shared ZERO radius; setRadius may replace it with null.
	 */
	private BorderRadius radius = BorderRadius.ZERO;

	public final boolean hasColors() {
		return colors != null && colors.length > 0;
	}

	public final Color getColor() {
		if (!hasColors()) {
			return null;
		}
		return colors[0];
	}

	public final void setColors(Color... colors) {
		this.colors = colors;
	}

	public final boolean hasTop() {
		return this.top != null && this.top.isVisible();
	}

	public final BorderSide getTop() {
		return this.top;
	}

	public final void setTop(BorderSide top) {
		this.top = top;
	}

	public final boolean hasRight() {
		return this.right != null && this.right.isVisible();
	}

	public final BorderSide getRight() {
		return this.right;
	}

	public final void setRight(BorderSide right) {
		this.right = right;
	}

	public final boolean hasBottom() {
		return this.bottom != null && this.bottom.isVisible();
	}

	public final BorderSide getBottom() {
		return this.bottom;
	}

	public final void setBottom(BorderSide bottom) {
		this.bottom = bottom;
	}

	public final boolean hasLeft() {
		return this.left != null && this.left.isVisible();
	}

	public final BorderSide getLeft() {
		return this.left;
	}

	public final void setLeft(BorderSide left) {
		this.left = left;
	}

	public final BorderRadius getRadius() {
		return this.radius;
	}

	public final void setRadius(BorderRadius radius) {
		this.radius = radius;
	}

	/**
	 * Shallow: the new border shares this one's color array, side objects and radius, so later
	 * changes to those objects show in both.
	 */
	public final Border copy() {
		Border border = new Border();
		border.colors = colors;
		border.top = top;
		border.right = right;
		border.bottom = bottom;
		border.left = left;
		border.radius = radius;
		return border;
	}

}
