/*
 * Produces outline numbers such as 1.2.3 for a run of headings, keeping one counter per level
 * across calls. Each heading increments its own level and zeroes every deeper level; any other
 * style returns null and leaves the counters unchanged.
 */
package com.zensario.book.diff;

import com.zensario.theme.StyleType;

public final class HeadingNumberer {
	private int level5Count;
	private int level4Count;
	private int level3Count;
	private int level2Count;
	private int level1Count;

	public final String formatNumbering(final StyleType style) {
		String result = null;
		if (style == StyleType.HEADING1) {
			this.level1Count++;
			this.level5Count = 0;
			this.level4Count = 0;
			this.level3Count = 0;
			this.level2Count = 0;

			// Only level one ends with a dot, such as "2."; deeper levels join with dots and no
			// trailing dot.
			result = String.format("%d.", this.level1Count);
		} else if (style == StyleType.HEADING2) {
			this.level2Count++;
			this.level5Count = 0;
			this.level4Count = 0;
			this.level3Count = 0;

			// Trace: H1, H2, H2, H1, H2 yields 1., 1.1, 1.2, 2., 2.1; an H2 before any H1 yields
			// 0.1.
			result = String.format("%d.%d", this.level1Count, this.level2Count);
		} else if (style == StyleType.HEADING3) {
			this.level3Count++;
			this.level5Count = 0;
			this.level4Count = 0;

			result = String.format("%d.%d.%d", this.level1Count, this.level2Count, this.level3Count);
		} else if (style == StyleType.HEADING4) {
			this.level4Count++;
			this.level5Count = 0;

			result = String.format("%d.%d.%d.%d", this.level1Count, this.level2Count, this.level3Count, this.level4Count);
		} else if (style == StyleType.HEADING5) {
			this.level5Count++;

			result = String.format("%d.%d.%d.%d.%d", this.level1Count, this.level2Count, this.level3Count, this.level4Count, this.level5Count);
		}
		if (result == null) {
			return null;
		}
		// The number is wrapped in a span with the revision_numbering class for styling.
		return "<span class=\"revision_numbering\">" + result + "</span>";
	}

}
