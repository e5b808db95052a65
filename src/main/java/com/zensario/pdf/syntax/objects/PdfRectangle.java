/*
 * Holds a fixed rectangle by its lower-left and upper-right corners, deriving width and height as
 * coordinate differences.
 */
package com.zensario.pdf.syntax.objects;

import java.util.Locale;

/** A PDF Rectangle object. */
public final class PdfRectangle {

	private final float llx;
	private final float lly;
	private final float urx;
	private final float ury;

	public PdfRectangle(float width, float height) {
		// Anchors the lower-left corner at the origin, so width and height equal the given values.
		this(0, 0, width, height);
	}

	public PdfRectangle(float llx, float lly, float urx, float ury) {
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}

	public final float getLeft() {
		return this.llx;
	}

	public final float getBottom() {
		return this.lly;
	}

	public final float getHeight() {
		return ury - lly;
	}

	public final float getWidth() {
		return urx - llx;
	}

	/** Returns the string form of the rectangle (used for the PDF stream). */
	@Override
	public final String toString() {
		// Locale.ENGLISH keeps a dot as decimal separator, e.g. width 100.5 prints 100.50.
		return String.format(Locale.ENGLISH, "[%.2f %.2f %.2f %.2f]", llx, lly, urx, ury);
	}
}
