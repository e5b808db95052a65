/*
 * Renders a themed table sample: a paragraph, a caption placed above or below the table according
 * to the caption side, a fixed four-column table built as HTML and parsed into a table model, and
 * a closing paragraph. drawSamples walks the rows twice. The first pass runs with text drawing
 * off, only placing cells and fixing row heights, and the borders are painted after it. The second
 * pass resets the cursor to the table's top and repeats the same layout with text drawn. The
 * cursor fields inherited from the panel carry the position between steps.
 */
package com.zensario.pdf.preview;

import com.zensario.book.editor.table.HtmlEditorParser;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.component.table.Table;
import com.zensario.pdf.component.table.TableCell;
import com.zensario.pdf.component.table.TableColumn;
import com.zensario.pdf.component.table.TableMetrics;
import com.zensario.pdf.component.table.TableRow;
import com.zensario.pdf.component.table.RowSpanCell;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.TableStyleSet;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.html.LocalizedPoemText;
import com.zensario.theme.numbering.NumberingContext;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public final class BrowserTablePreview extends ThemePreviewPanel {
	private static final long serialVersionUID = 2643812226897832934L;

	/**
	 * Prefix for every style key; styleFor joins it to a key with "_", so "cell" becomes the
	 * prefix plus "_cell", and a null key gives the prefix alone.
	 */
	private final String stylePrefix;
	private Table table;
	/**
	 * Border set for the table, looked up from the layout context by the prefix; it is assigned
	 * inside drawSamples before any border is drawn.
	 */
	private TableStyleSet styles2;

	public BrowserTablePreview(final String stylePrefix) {
		this.stylePrefix = stylePrefix;
	}

	@Override
	protected final void drawSamples(final Graphics2D canvas) {
		final String k1 = "normal";
		final String k3 = "table_caption";
		applyNegativeMargin(k1);
		final NumberingContext context = NumberingContext.createDefaultContext();
		final ComputedStyle style3 = getStyle(k3);
		final Style captionStyle = style3.getStyle();
		final String captionNumber = captionStyle.getNumbering().formatNumber(context);
		// Removes markup tags from the formatted caption number so that only visible characters
		// are measured; the non-greedy match strips each tag on its own.
		final String tableNumber = captionNumber.replaceAll("<(.|\\n)+?>", "");
		final ComputedStyle style4 = getStyle(k3 + "_n");
		// Widens the numbering width of the "_n" caption style so it fits this number's measured
		// text.
		style4.expandNumberingWidth(style4.measureText(tableNumber));

		/* Indent by the width of a caption number placed outside. */
		float marginLeft = 0;
		// With an outside number, the indent is the number width plus its text indent, clamped at
		// zero; for example, width 20 and indent -5 give 15.
		if ("outside".equals(captionStyle.getStringValue(PropertyType.NUMBERING_POSITION))) {
			marginLeft = Math.max(0, style4.measureText(tableNumber) + style4
					.getNumberingTextIndent());
		}

		if (marginLeft > 0) {
			// marginLeft is in style units, so it goes through toPixels before it moves the pixel
			// cursor.
			setCursorX(getCursorX() + toPixels(marginLeft));
		}

		/* Paragraph that precedes the table. */
		drawLabel(canvas, LocalizedPoemText.getVerseOne(getTextLocale()), k1);

		final StringBuilder html = new StringBuilder();
		html.append("<table>");
		html.append("<caption>Web Browser</caption>");
		html.append("<thead>");
		html.append("<tr>");
		html.append("<th><p>Browser Name</p></th>");
		html.append("<th><p>Company</p></th>");
		html.append("<th><p>URL</p></th>");
		html.append("<th><p>Version</p></th>");
		html.append("</tr>");
		html.append("</thead>");
		html.append("<tbody>");
		// Each row supplies four values, one per header column; the loop reads indexes 0 to 3, so
		// every row needs at least four entries.
		final String[][] values = new String[][] {
			{ "Firefox Browser", "Mozilla", "https://www.mozilla.com/firefox", "3.6.8" },
			{ "Safari Browser", "Apple", "https://www.apple.com/safari", "4.05", },
			{ "Chrome Browser", "Google", "https://www.google.com/chrome", "4.05", },
		};
		final String[][] CELL_VALUES = values;
		for (final String[] strings : CELL_VALUES) {
			html.append("<tr>");
			html.append("<td><p>").append(strings[0]).append("</p></td>");
			html.append("<td><p>").append(strings[1]).append("</p></td>");
			html.append("<td><p>").append(strings[2]).append("</p></td>");
			html.append("<td><p>").append(strings[3]).append("</p></td>");
			html.append("</tr>");
		}
		html.append("</tbody>");
		html.append("<tfoot>");
		html.append("<tr>");
		html.append("<th><p>Browser Name</p></th>");
		html.append("<th><p>Company</p></th>");
		html.append("<th><p>URL</p></th>");
		html.append("<th><p>Version</p></th>");
		html.append("</tr>");
		html.append("</tfoot>");
		html.append("</table>");

		final HtmlEditorParser parser = new HtmlEditorParser();
		table = parser.toPdfTable(html.toString());
		// Columns are laid out over 500 units, the same width later set on the table itself.
		final TableMetrics metrics = new TableMetrics(table, styleFor("cell"));
		metrics.layoutColumns(500.0F);
		final ComputedStyle tableStyle = styleFor(null);
		styles2 = tableStyle.getLayoutContext().getTableStyle(stylePrefix);
		// A bottom caption is drawn after the table; otherwise it is drawn here, between the
		// paragraph and the table.
		final boolean bottom = "bottom".equals(tableStyle.getStyle()
				.getStringValue(PropertyType.CAPTION_SIDE));
		if (bottom) {
			advanceByMax(k1, stylePrefix);
		} else {
			advanceByMax(k1, k3);
			drawLabel(canvas, captionNumber + table.getStyle().getName(), k3);
			advanceByMax(k3, stylePrefix);
		}
		final float left = getCursorX();
		// The end offset holds the bottom y.
		table.setX(left);
		table.setWidth(500.0F);
		table.setY(cursorY);
		drawText = false;

		/* Measure pass: lay out cells without drawing text. */
		for (final TableRow row : table.getRows()) {
			// Every cell in a row starts at the row's top y, and maxY keeps the lowest cell
			// bottom, so the row is as tall as its tallest cell.
			final float savedY = cursorY;
			float maxY = 0;
			for (final TableCell cell : row.getCells()) {
				cursorY = savedY;
				drawCell(canvas, cell);
				setCursorX(getCursorX() + toPixels(cell.getWidth()));
				maxY = Math.max(maxY, cursorY);
			}
			for (final TableCell cell : row.getCells()) {
				// All cells in the row share the row's bottom as their vertical offset, so shorter
				// cells line up with the tallest one.
				cell.setVerticalOffset(maxY);
			}
			setCursorX(left);
			// The next row starts at this row's bottom, and x returns to the table's left edge.
			cursorY = maxY;
		}
		// After the last row, cursorY is the table's bottom; toRectangle takes the height from
		// this end offset.
		table.setEndOffset(cursorY);
		drawBorder(canvas, toRectangle(table), styles2.getBase());
		for (final TableRow row : table.getRows()) {
			// Rows that contain a span cell get the header-row border, and all other rows get the
			// plain row border.
			drawBorder(canvas, toRectangle(row), row.containsSpanCell() ? styles2
					.getHeaderRow() : styles2.getRow());
		}
		for (final TableColumn column : table.getColumns()) {
			drawBorder(canvas, toRectangle(column), styles2.getColumn());
		}
		drawBorder(canvas, toRectangle(table.getHeaderSection()), styles2.getHeader());
		// The footer section is painted with the header border, as the header section is.
		drawBorder(canvas, toRectangle(table.getFooterSection()), styles2.getHeader());

		for (final TableRow row : table.getRows()) {
			// Each non-span cell takes its row's last page and end offset, so its border rectangle
			// covers the full row height rather than only its own text.
			final Page page = row.getLastPage();
			final float endOffset = row.getEndOffset();
			final List<TableCell> cs = row.getCells();
			final int size = cs.size();
			for (int ci = 0; ci < size; ci++) {
				final TableCell cell = cs.get(ci);
				if (!(cell instanceof RowSpanCell)) {
					cell.setLastPage(page);
					cell.setEndOffset(endOffset);
					final Border border = cell.isHeader() ? styles2.getHeaderCell() : styles2
							.getCell();
					/*
					 * Used to disable drawing of right border in last column.
					 */
					com.zensario.theme.BorderSide stash = null;
					// When the style set is hidden, the last cell in a row has its right side
					// taken off the shared Border before drawing and put back afterward, because
					// that same Border object is reused for every cell.
					if (styles2.isHidden() && (ci == (size - 1))) {
						stash = border.getRight();
						border.setRight(null);
					}
					drawBorder(canvas, toRectangle(cell), border);
					if (null != stash) {
						border.setRight(stash);
					}
				}
			}
		}

		/* Draw pass: render cell text. */
		drawText = true;
		setCursorX(left);
		// Returns to the table's top y, so the second pass repeats the same layout with text drawn.
		cursorY = table.getY();
		for (final TableRow row : table.getRows()) {
			final float savedY = cursorY;
			float maxY = 0;
			// This pass repeats the first pass's cell placement but leaves the vertical offsets as
			// they are.
			for (final TableCell cell : row.getCells()) {
				cursorY = savedY;
				drawCell(canvas, cell);
				setCursorX(getCursorX() + toPixels(cell.getWidth()));
				maxY = Math.max(maxY, cursorY);
			}
			setCursorX(left);
			cursorY = maxY;
		}

		// For a bottom caption, spacing runs from the table style to the caption, then from the
		// caption to the closing paragraph.
		if (bottom) {
			advanceByMax(stylePrefix, k3);
			drawLabel(canvas, captionNumber + table.getStyle().getName(), k3);
			advanceByMax(k3, k1);
		} else {
			advanceByMax(stylePrefix, k1);
		}
		drawLabel(canvas, LocalizedPoemText.getYearningVerse(getTextLocale()), k1);
	}

	/**
	 * Builds the rectangle from the reused box fields; only the horizontal size goes through
	 * toPixels.
	 */
	private Rectangle2D.Float toRectangle(final BoxModel box) {
		final Rectangle2D.Float rect = new Rectangle2D.Float();
		rect.x = box.getX();
		rect.y = box.getY();
		rect.width = toPixels(box.getWidth());
		// Vertical values are used as stored; for example, y 100 and end offset 160 give a height
		// of 60.
		rect.height = box.getEndOffset() - rect.y;
		return rect;
	}

	private static void drawBorder(final Graphics2D canvas, final Rectangle2D.Float rect,
			final Border border) {
		// An identity check against Border.EMPTY skips painting; any other border gets a new
		// painter on each call.
		if (border == Border.EMPTY) {
			return;
		}
		new BorderPainter().drawBorders(canvas, rect, border);
	}

	private void drawCell(final Graphics2D canvas, final TableCell cell) {
		// Records the cell's top-left at the cursor. It then moves in by the left padding and down
		// by the top padding, wraps the text within the cell width less both paddings (100 wide
		// with 4 and 4 padding wraps at 92), undoes the left shift, adds the bottom padding, and
		// stores the bottom as the end offset.
		cell.setX(getCursorX());
		cell.setY(cursorY);
		// Header cells take their style from the "header_cell" keys, and all other cells from the
		// "cell" keys.
		final String kc = cell.isHeader() ? "header_cell" : "cell";
		final ComputedStyle cs = styleFor(kc);
		setCursorX(getCursorX() + toPixels(cs.getPaddingLeft()));
		cursorY += toPixels(cs.getPaddingTop());
		drawLineWrapped(canvas, cell.toString(), stylePrefix + "_" + kc, cell.getWidth()
				- cs.getPaddingLeft() - cs.getPaddingRight(), true);
		setCursorX(getCursorX() - toPixels(cs.getPaddingLeft()));
		cursorY += toPixels(cs.getPaddingBottom());
		cell.setEndOffset(cursorY);
	}

	private ComputedStyle styleFor(final String key) {
		return getStyle(null == key ? stylePrefix : (stylePrefix + "_" + key));
	}
}
