/*
 * Works after TableLayout has placed a table: prepareBlock reserves header height at the top of
 * following pages, and drawRows then lays out the header rows again on each page after the first
 * up to the table's last, painting section and cell borders. It shares the layout's flow, moving
 * its page and cursor while drawing, and restores them when done.
 */
package com.zensario.pdf.component.table;

import com.zensario.pdf.OffsetPageArea;
import com.zensario.pdf.PageArea;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.block.BorderPainter;
import com.zensario.pdf.component.block.BoxModel;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.TableStyleSet;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;

import java.util.List;

/**
 * Repeats the table header on every further page the table spans and paints its borders.
 *
 */
public final class TableDrawer {

	private final TableLayout layout;
	private final Table table;
	private final DocumentFlow context;
	private final TableStyleSet style;

	private OffsetPageArea block;

	TableDrawer (TableLayout parent, DocumentFlow context) {
		this.layout = (parent);
		table = (parent.getTable());
		style = (context.findStyle(table.getName()));
		this.context = (context);
	}

	/**
	 * Registers a page area that reserves room for the table header, using the header height plus the top padding
	 * of the cell style.
	 *
	 */
	final void prepareBlock () {
		block = (new OffsetPageArea(context.getPageContext()));
		context.addNote(block);

		float height = 0;
		BoxModel header = table.getHeaderSection();
		if (header != null) {
			// Y values fall down the page, so start minus end offset is the header's height.
			height += header.getY() - header.getEndOffset();
		}

		ComputedStyle font = context.findFont(table.getName() + "_cell");
        height += font.getPaddingTop();
		block.setOffset(height);
	}

	// --- draw table

	final void drawRows () {
		// prepareBlock runs only for tables with a header, so a headerless table returns here.
		if (block == null) {
			return;
		}
		context.addNote(block.getDelegate());
		// A table on one page needs no repeated header.
		if (table.getFirstPage() == table.getLastPage()) {
			return;
		}

		// save state
		Page contentStart = context.getPage();
		float mx = context.getCurrentX();
		float my = context.getCurrentY();
		PageArea pageContext = context.getPageContext();
		float crossedMx, crossedMx1;
		// x positions for even and odd pages
		if (contentStart.isEvenPage()) {
			crossedMx = (mx);
			crossedMx1 = (crossedMx - pageContext.getVerticalMargin(true) + pageContext.getHorizontalMargin(false));
		}
		else {
			crossedMx1 = (mx);
			crossedMx = (crossedMx1 + pageContext.getVerticalMargin(true) - pageContext.getHorizontalMargin(false));
		}
		// iterate through the following pages and repeat the header on each
		Page currentPage = table.getFirstPage().getNext();
		float currentMy;
		Border headerBorder = context.findStyle(table.getName()).getHeader();
		while (true) {
			// Each page starts at the top of the reserved area, and each header row then moves
			// down by its measured height.
			currentMy = (block.getDelegate().getContentTop());
			for (TableRow row : table.getHeaderSection().getRows()) {
				currentPage.getContentsShape().setX(currentPage.isEvenPage() ? crossedMx : crossedMx1);
				for (final TableCell cell : row.getCells()) {

                    context.setPage(currentPage);
					context.setCurrentY(currentMy);
					layout.layoutCell(cell, row.getHeight());
					currentPage.getContentsShape().moveX(cell.getWidth());
				}
				currentMy -= row.getY() - row.getEndOffset();
			}
			new BorderPainter(context.getPageContext(), table.getHeaderSection(), headerBorder).paintAll();
			for (final TableRow row : table.getHeaderSection().getRows()) {
				final Page lastPage = row.getLastPage();
				float endOffset = row.getEndOffset();
				List<TableCell> cells = row.getCells();
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					final TableCell cell;
					// Cells take the row's end page and offset so their borders cover the full row
					// height; RowSpanCell placeholders are not painted.
					if (!((cell = cells.get(i)) instanceof RowSpanCell)) {
						cell.setLastPage(lastPage);
						cell.setEndOffset(endOffset);
						Border cellBorder = style.getHeaderCell();
						BorderSide oldRight = null;
						// With a hidden style the last cell drops its right side; the shared
						// border object is restored right after painting so later cells and pages
						// see it unchanged.
						if (style.isHidden() && i == size - 1) {
							oldRight = cellBorder.getRight();
							cellBorder.setRight(null);
						}
						new BorderPainter(context.getPageContext(), cell, cellBorder).paintAll();
						if (oldRight != null) {
							cellBorder.setRight(oldRight);
						}
					}
				}
			}

			if (currentPage == table.getLastPage()) {
				break;
			}
			currentPage = currentPage.getNext();
		}

		// --- restore state
		context.setPage(contentStart);
		context.setCurrentX(mx);
		context.setCurrentY(my);
	}

}
