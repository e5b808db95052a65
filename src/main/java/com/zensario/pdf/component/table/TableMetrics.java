/*
 * Supplies ColumnLayout with measurements from the table cell style: the base width is the
 * horizontal padding, text tags are measured with the style's font, and images use their
 * registered width.
 */
package com.zensario.pdf.component.table;

import com.zensario.pdf.style.ComputedStyle;

public final class TableMetrics extends ColumnLayout {

	private final ComputedStyle font;

	public TableMetrics (Table table, ComputedStyle cellStyle) {
		this(table, cellStyle, new TableWidthSpec(null, null));
	}

	public TableMetrics (Table table, ComputedStyle cellStyle, TableWidthSpec widthSpec) {
		super(table, widthSpec);
		this.font = cellStyle;
	}

	@Override
	protected final float getPreferredWidth () {
		return (font.getPaddingRight() + font.getPaddingLeft());
	}

	@Override
	protected final float getTagWidth (final String tag) {
		return font.measureText(tag);
	}

	@Override
	protected final float getImageWidth (final String key) {
		return (font.getFontRegistry().getImage(key).getWidth());
	}

}
