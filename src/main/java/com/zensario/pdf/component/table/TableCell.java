/*
 * Models one header or data cell: its alignment, span counts, background color, and the column,
 * row and page positions that table layout records while drawing. Layout resolves the cell's
 * style, places content using its width and vertical shift, then stores the page and offset where
 * the content ended, which rows and columns read back to find their own end. A cell under a
 * spanning cell defers its end to its span owner's row.
 */
package com.zensario.pdf.component.table;

import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.document.Page;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table cell: &lt;th&gt;, &lt;td&gt;
 */
public class TableCell extends BoxModel {
	private static final Logger logger;
	static {
		logger = Logger.getLogger(TableCell.class.getName());
	}

	private final String name;
	private final boolean header;

	private String horizontalAlign;
	private String verticalAlign;
	private String backgroundColor;

	private int colspan;
	private int rowspan;

	private TableColumn column;
	private TableRow row;
	/**
	 * When set, getLastPage and getEndOffset report the owner's row instead of this cell's own
	 * box.
	 */
	private RowSpanCell spanOwner;

	/**
	 * Page where this cell's content ended, written by TableLayout.layoutCell together with the
	 * end offset; a contentHeight of 0 is treated as not yet measured.
	 */
	private Page contentStream;
	private float verticalOffset;
	private float contentHeight;

	public TableCell (String name, boolean header) {
		this.name = name;
		this.header = header;
	}

	final void setSpanOwner(final RowSpanCell cell) {
		spanOwner = cell;
	}

	public final String getHorizontalAlign () {
		return horizontalAlign;
	}

    /**
     * Horizontal tokens are tested in the order right, center, justify, left, so "to_right
     * to_left" yields right; bottom wins over middle. A null string or one without tokens leaves
     * the previous values.
     */
    public final void parseAlignment(String align) {
		if (align == null) {
			return;
		}
		if (align.contains("to_right")) {
			horizontalAlign = "right";
		} else if (align.contains("to_center")) {
			horizontalAlign = "center";
		} else if (align.contains("to_justify")) {
			horizontalAlign = "justify";
		} else if (align.contains("to_left")) {
			horizontalAlign = "left";
		}
		if (align.contains("to_bottom")) {
			verticalAlign = "bottom";
			return;
		}
		if (align.contains("to_middle")) {
			verticalAlign = ("middle");
			return;
		}
	}

	public final String getVerticalAlign () {
		return verticalAlign;
	}

    /**
     * Computes how far the cell content is shifted down inside its row height
     * according to the vertical alignment. A spanning cell uses the heights of
     * all rows it spans.
     *
     * @param context
     *            document flow used to measure rows
     * @param ascent
     *            height of the row
     * @return vertical shift from the row starting offset
     */
	public final float computeVerticalShift (DocumentFlow context, float ascent) {
		float rowheight, contentHeight, shift;
		contentHeight = this.contentHeight;
		rowheight = ascent;
		// With a colspan the given ascent is ignored and the height is this row plus up to colspan
		// minus one following rows, stopping early at the last row.
		if (hasColspan()) {
			rowheight = row.measureHeight(context);
			int sup = colspan;
			TableRow row = (this.row);
			while (sup-- > 1 && (row = row.getNextRow()) != null) {
				rowheight += row.measureHeight(context);
			}
		}
		// Content taller than the row is not shifted. Example: row 30 and content 18 give 12 for
		// bottom and 6 for middle.
		if (verticalAlign == null || rowheight < contentHeight) {
			shift = 0;
		} else if ("bottom".equals(verticalAlign)) {
			shift = (rowheight - contentHeight);
		} else {
			shift = ((rowheight - contentHeight) / 2);
		}
		return shift;
	}

	/**
	 * Looks the name up on every call; an unknown name logs a warning and yields null, as does an
	 * unset color.
	 */
	public final ColorScheme getBackgroundColor () {
		ColorScheme scheme = null;
		if (backgroundColor != null) {
			try {
				scheme = ColorRegistry.getScheme(backgroundColor);
			}
			catch (IllegalArgumentException exc) {
				logger.log(Level.WARNING, exc.getMessage(), exc);
			}
		}
		return scheme;
	}

	public final void setBackgroundColor (String string) {
		this.backgroundColor = (string);
	}

	/**
	 * Spans count only above one, so the default 0 and an explicit 1 both mean no span.
	 */
	public final boolean hasColspan () {
		if (colspan > 1) {
			return (true);
		}
		return (false);
	}

    public final int getColspan() {
		return colspan;
	}

	public final void setColspan (int colspan) {
		this.colspan = colspan;
	}

	public final int getRowspan () {
		return (rowspan);
	}

	public final boolean hasRowspan () {
		if (rowspan > 1) {
			return (true);
		}
		return (false);
	}

	public final void setRowspan (int rowspan) {
		this.rowspan = (rowspan);
	}

	public final boolean isHeader () {
		return (header);
	}

	public final TableColumn getColumn () {
		return (column);
	}

	final void setColumn (TableColumn column) {
		this.column = (column);
	}

	public final TableRow getRow() {
		return (row);
	}

	public final void setRow (TableRow row) {
		this.row = (row);
	}

	// content-stream page information

	public Page getContentStream() {
		return contentStream;
	}

	public final void setContentStream(final Page page) {
		this.contentStream = page;
	}

	public float getVerticalOffset() {
		return verticalOffset;
	}

	public final void setVerticalOffset(final float height) {
		this.verticalOffset = height;
	}

	@Override
	public final Page getLastPage() {
		if (spanOwner != null) {
			return (((TableCell) spanOwner).row.getLastPage());
		}
		return (super.getLastPage());
	}

	@Override
	public final float getEndOffset () {
		if (spanOwner != null) {
			return (((TableCell) spanOwner).row.getEndOffset());
		}
		return (super.getEndOffset());
	}


	public float getContentHeight() {
		return contentHeight;
	}

	public final void setContentHeight (float height) {
		this.contentHeight = (height);
	}

	@Override
	public float getWidth () {
		// Sums this column and the following ones, rowspan columns in all, stopping after the last
		// column; rowspan 2 over columns of 80 and 60 gives 140. A cell with no column falls back
		// to 10.
		if (hasRowspan()) {
			int sup = 0;
            TableColumn column;
			float rowspan = 0;
			column = (this.column);
			while (column != null && sup < this.rowspan) {
				rowspan += column.getWidth();
				column = column.getNextColumn();
				sup++;
			}
			return rowspan;
		}
		else if (column == null) {
			return 10;
		}
		else {
			return column.getWidth();
		}
	}


    /**
     * Starts from the table's "_cell" or "_header_cell" style and wraps it in an overlay only when
     * the cell's alignment differs or a background color resolves; otherwise the parent style
     * itself is returned.
     */
    final ComputedStyle resolveCellFont(DocumentFlow context, final String tableName) {
        StyleOverlay font = null;
		String align;
		final String fontName;

		if (header) {
			fontName = (tableName + "_header_cell");
		} else {
			fontName = (tableName + "_cell");
		}
        ComputedStyle parent = context.findFont(fontName);

		// override alignment and background color of the cell style
		if ((align = horizontalAlign) != null && !align.equals(parent.getTextAlign())) {
			(font = new StyleOverlay(parent)).setTextAlign(align);
		}
		ColorScheme color = getBackgroundColor();
		if (color != null) {
			if (font == null) {
				font = (new StyleOverlay(parent));
			}
			font.setColor(color.getTextAwtColor());
		}
		return (font != null) ? font : parent;
	}

	@Override
	public String toString() {
		return (name);
	}
}
