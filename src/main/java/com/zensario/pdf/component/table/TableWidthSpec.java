/*
 * Parses a table's width mode and comma-separated column widths, summing whole-number widths for
 * the table width and turning the list into one width per column when custom widths apply.
 */
package com.zensario.pdf.component.table;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Table width mode (fixed, auto or custom) and the custom column widths.
 *
 */
public final class TableWidthSpec {

    /**
     * 1 is auto, 2 fixed, 3 custom; widths is set only in mode 3.
     */
    private final int mode;
	private String widths;

    public TableWidthSpec(String mode, String widths) {
        // A blank mode means fixed; any mode other than auto with a non-blank list means custom;
        // everything else, including a blank list, means auto.
        if (StringUtils.isBlank(mode) || "fixed".equals(mode)) {
            this.mode = 2;
        } else if (!"auto".equals(mode) && !StringUtils.isBlank(widths)) {
			this.mode = 3;
			this.widths = (widths);
        } else {
            this.mode = 1;
        }
    }

    public final boolean isAuto () {
        if (mode == 1) {
            return (true);
        }
        return (false);
    }

	public final boolean isFixed () {
		if (mode == 2) {
			return (true);
		}
		return (false);
	}

    public final boolean hasCustomWidths () {
		if (mode == 3) {
			return (true);
		}
		return (false);
	}

    final float sumFixedWidths () {
		if (isAuto() || isFixed() || widths == null) {
            return (0);
        }
		float width = 0;
		// Tokens are not trimmed and must be all digits: "100,50" gives 150, while "100,?" or
		// "100, 50" gives 0.
		String[] widths = this.widths.split(",");
		for (String style : widths) {
			if (!NumberUtils.isDigits(style)) {
                return (0);
            }
			width += Float.parseFloat(style);
        }
        return (width);
    }

	final float[] computeColumnWidths (int columns, float maxWidth) {
		// Needs custom mode, the only one that sets widths.
		String[] styles = this.widths.split(",");
		float[] widths = new float[columns];
		float width = 0;
		for (int i = 0; i < styles.length && i < columns; i++) {
			String style;
			// A "?" or unparsable token leaves 0, as do columns past the list's end; "25%" of 400
			// gives 100.
			if (!(style = styles[i].trim()).equals("?")) {
				if (style.endsWith("%")) {
					String str = style.substring(0, style.length() - 1);
					if (StringUtils.isNumeric(str)) {
						widths[i] = (maxWidth * Float.parseFloat(str) / 100);
					}
				}
				else if (StringUtils.isNumeric(style)) {
					widths[i] = (Float.parseFloat(style));
				}
			}
			width += widths[i];
        }

        // --- columns without a width share the remaining space, at least 20 each
		int i = 0;
		for (final float w : widths) {
			if (w == 0) {
                ++i;
            }
        }

		int cnt;
        if ((cnt = i) > 0) {
			// Unset columns share what is left, at least 20 each; 400 wide with "100,?,25%" gives
			// 100, 200, 100.
			float unavail = Math.max(0x14/*20*/, (maxWidth - width) / cnt);
			width = 0;
			for (i = 0; i < widths.length; i++) {
				if (widths[i] == 0) {
					widths[i] = (unavail);
                }
				width += widths[i];
			}
        }

        // distribute the whole-point difference to the available width one point at a time
		double dx;
		// The whole-point gap is spread one point per column in turn: added when positive, removed
		// only from columns wider than 20 when negative, stopping once none can shrink.
		if ((dx = Math.floor(maxWidth - width)) != 0) {
			while (dx != 0) {
				boolean changed = false;
				for (i = 0; i < widths.length && dx != 0;) {
					if (dx > 0) {
						widths[i] += 1f;
						dx -= 1f;
						changed = true;
					} else if (widths[i] > 0x14/*20*/) {
						widths[i]--;
						dx++;
						changed = true;
					}
					i++;
				}
				// no column can be narrowed any further
				if (!changed) {
					break;
				}
			}
        }

		return widths;
	}

}
