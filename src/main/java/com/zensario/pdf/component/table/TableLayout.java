/*
 * Lays out and draws a whole table into the document flow. layoutContent sets the horizontal
 * offset from floats or table alignment, computes column widths, may start a new page when the
 * header cannot fit, then lays out header, body and footer rows in turn, paints borders and
 * finally repeats the header on later pages through TableDrawer. Every cell of a row starts from
 * the same page and y, and each records where its content ended so the next row starts below it.
 */
package com.zensario.pdf.component.table;

import com.zensario.pdf.PageArea;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.FloatArea;
import com.zensario.pdf.component.list.ListParser;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.element.Painter;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.PropertyType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.WritingMode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Table layout: measure and draw
 *
 */
public final class TableLayout extends ContentComponent {

    private final Table table;
    private final TableWidthSpec columnWidths;

    public TableLayout(Table table, TableWidthSpec tableWidths) {
        this.table = (table);
        this.columnWidths = (tableWidths);
    }

    @Override
    protected final void init() {
        setStyle(lookupStyle(table.getName()));
    }

    final Table getTable() {
        return (table);
    }

    @Override
    public final boolean accept(final float y, final float availableWidth) {
        // The table's start fits when the bottom limit lies below the given y less 30.
        return !layout.getCursor().hasPassed(y - 30);
    }

    @Override
    protected final void layoutContent(float dw8) {

        // A custom width list made only of whole numbers replaces the available width with their
        // sum; any other list sums to 0 and keeps it.
        float dw0 = dw8;
        float fixedWidth = columnWidths.sumFixedWidths();
        if (fixedWidth != 0) {
            dw0 = fixedWidth;
        }

        // the table is shifted right of a float area on the left, or aligned
        // when it has custom column widths
        boolean justifyTable = false;
        float dx = 0;
        {
            FloatArea float2 = layout.getFloatArea();
            // A left float pushes the table right by its width and narrows it; a right float only
            // narrows it.
            if (float2.isCursorInside()) {
                if (float2.isLeft()) {
                    dx = float2.getWidth();
                    dw0 -= dx;
                    justifyTable = true;
                } else {
                    dw0 -= float2.getWidth();
                }
            } else if (columnWidths.hasCustomWidths()) {
                // if table has custom column widths, it might be smaller than
                // available width and it might need to be justified
                final String align;
                if ((align = getStyle().getStyle().getStringValue(PropertyType.ALIGN_TABLE)) != null
                        && !"left".equals(align) && dw8 > dw0) {
                    if ("center".equals(align)) {
                        dx = (dw8 - dw0) / 2;
                    } else {
                        dx = dw8 - dw0;
                    }
                    justifyTable = true;
                }
            }
            // The shift applied here is undone after layout, outside the try block.
            if (justifyTable) {
                layout.moveBy(dx, 0);
            }
        }

        // The writing mode is reset in finally so an exception during layout still restores it.
        NumberingContext ctx = NumberingContext.currentContext();
        try {
            ctx.setWritingMode(WritingMode.TABLE);

            // -- lay out the column widths
            ColumnLayout columnLayout = new TableMetrics(table, lookupStyle(table.getName() + "_cell"), columnWidths);
            columnLayout.layoutColumns(dw0);

            // -- compute minimal required space begin ---
            boolean takePage = false;
            final RowGroup header = table.getHeaderSection();
            if (header != null) {
                // Estimate the header height from each row's tallest wrapped text plus vertical
                // padding; when the flow cannot fit it, the whole table starts on the next page.
                float dh = 0;
                ComputedStyle headerFont = layout.findFont(table.getName() + "_header_cell");
                for (final TableRow row : header.getRows()) {
                    float maxHeight = 0;
                    for (final TableCell cell : row.getCells()) {
                        Paragraph para = new Paragraph(cell.toString(), headerFont, true);
                        para.layoutLines(cell.getWidth()
                                - headerFont.getPaddingLeft()
                                - headerFont.getPaddingRight());
                        maxHeight = Math.max(maxHeight, para.getHeight());
                    }
                    dh += maxHeight + headerFont.getPaddingTop() + headerFont.getPaddingBottom();
                }
                if (layout.cannotFit(dh)) {
                    takePage = true;
                }
            }
            if (takePage) {
                layout.takePage();
            }
            // --- compute minimal required space end ---

            // -- x positions for rows on even and odd pages
            final TableDrawer drawer = new TableDrawer(this, layout);
            PageArea context = layout.getPageContext();
            float startX, endX;
            // startX is used on even pages and endX on odd ones; each is derived from the current
            // x by the margin difference, so rows resume at the matching x after a page break.
            if (layout.getPage().isEvenPage()) {
                startX = (endX = layout.getCurrentX());
                endX -= context.getVerticalMargin(true);
                endX += context.getHorizontalMargin(false);
            } else {
                endX = (startX = layout.getCurrentX());
                startX += context.getVerticalMargin(true);
                startX -= context.getHorizontalMargin(false);
            }

            table.setX(layout.getCurrentX());
            table.setWidth(dw0);
            table.setFirstPage(layout.getPage());
            table.setY(layout.getCurrentY());

            // -- layout contents begin
            if (table.getHeaderSection() != null) {
                layoutSection(table.getHeaderSection(), startX, endX);
                // register the area that repeats the header on following pages
                drawer.prepareBlock();
            }
            if (table.getBodySection() != null) {
                layoutSection(table.getBodySection(), startX, endX);
            }
            if (table.getFooterSection() != null) {
                layoutSection(table.getFooterSection(), startX, endX);
            }
            // -- layout contents end

            // --- paint cell borders
            table.setLastPage(layout.getPage());
            table.setEndOffset(layout.getCurrentY());
            new TableBorders(layout, table).drawBorders();

            // --- repeat the header on following pages
            drawer.drawRows();

            List<?> drawables = getElements();
            if (drawables != null) {
                // Drawables collected during layout are painted last, after borders and repeated
                // headers.
                for (Painter painter : (List<Painter>)drawables) {
                    painter.paint();
                }
            }
        }
        finally {
            ctx.resetWritingMode();
        }
        if (dx != 0) {
            layout.moveBy(-dx, 0);
        }
    }

    private void layoutSection(final RowGroup section, float startX, float endX) {
        float maxCellHeight;
        ComputedStyle firstRowFont;
        for (final TableRow row : section.getRows()) {
            // --- row-by-row layout
            // -- if the first cell of the row does not fit, the whole row starts on the next page
            if (!row.getCells().isEmpty()) {
                // When the first cell's top padding and ascent do not fit, the row moves to the
                // next page and down by that padding.
                firstRowFont = row.getCells().get(0).resolveCellFont(layout, table.getName());
                maxCellHeight = firstRowFont.getPaddingTop() + firstRowFont.getAscent();
                if (layout.cannotFit(maxCellHeight)) {
                    layout.takePage();
                    layout.moveBy(0f, firstRowFont.getPaddingTop());
                }
            }
            maxCellHeight = getRowHeight(row);
            // All cells of a row start from the same page and y, since a tall cell may move the
            // flow onto later pages; x advances on the start page by each cell's width.
            float initialY = layout.getCurrentY();
            Page mark = layout.getPage();
            for (final TableCell cell : row.getCells()) {
                float rowheight = maxCellHeight;
                // Example: colspan 3 over rows measuring 20, 15 and 25 gives 60, or the cell's
                // content height when that is larger.
                if (cell.hasColspan()) {
                    // add the heights of the further rows the cell spans over
                    int remainingCols = cell.getColspan() - 1;
                    TableRow nextRow2 = row;
                    while (remainingCols-- > 0 && (nextRow2 = nextRow2.getNextRow()) != null) {
                        rowheight += computeMaxCellHeight(nextRow2);
                    }
                    // if cell contents overflow the row height, use the height of cell contents
                    rowheight = Math.max(cell.getContentHeight(), rowheight);
                }
                layout.setPage(mark);
                float newX = layout.getCurrentX();
                layout.setCurrentY(initialY);
                layoutCell(cell, rowheight);
                mark.getContentsShape().setX(newX + cell.getWidth());
            }
            // The next row starts at this row's end offset on the flow's next page, unless a
            // non-spanning cell ending exactly at that offset lies on another page; the last such
            // cell then supplies the page.
            Page nextPage = layout.nextPage();
            float endOffset = row.getEndOffset();
            // use the page of a non-spanning cell that ends at the row's end offset
            Page minEnd = null;
            for (TableCell cell : row.getCells()) {
                if (cell.hasColspan()) {
                    // can't be sure if we can write this cell as last, because
                    // it is spanned over the row
                    continue;
                }
                if (cell.getContentStream() != null) {
                    if (cell.getVerticalOffset() == endOffset) {
                        minEnd = cell.getContentStream();
                    }
                }
            }
            if (minEnd != null && minEnd.getPageNumber() != nextPage.getPageNumber()) {
                nextPage = minEnd;
            }
            layout.setPage(nextPage);
            // Pick the start x for the new page's parity.
            layout.setCurrentX(nextPage.isEvenPage() ? startX : endX);
            layout.setCurrentY(endOffset);
        }
    }

    private float getRowHeight(final TableRow row) {
        return row.measureHeight(layout);
    }

    /**
     * Ignores RowSpanCell placeholders and measures each other cell once, caching its wrapped text
     * height; a measured height of 0 is measured again on later calls. Spanning cells are cached
     * but left out of the maximum.
     */
    private float computeMaxCellHeight(final TableRow row) {
        float height = 0;
        ComputedStyle components;
        for (final TableCell cell : row.getCells()) {
            if (cell instanceof RowSpanCell) {
                continue;
            }
            float cellHeight;
            if ((cellHeight = cell.getContentHeight()) == 0) {
                components = cell.resolveCellFont(layout, table.getName());
                Paragraph para = new Paragraph(cell.toString(), components, true);
                para.layoutLines(cell.getWidth()
                        - components.getPaddingLeft()
                        - components.getPaddingRight());
                cellHeight = para.getHeight();
                cell.setContentHeight(cellHeight);
            }

            if (!cell.hasColspan()) {
                height = Math.max(height, cellHeight);
            }

        }
        return height;
    }

    /**
     * Records the cell's start, moves right by the left padding and down by the top padding plus
     * any alignment shift, writes the content, then removes the left padding and adds the bottom
     * padding. The end page and y are stored on the cell for row and column end calculations and
     * for choosing the next row's page.
     */
    final void layoutCell (final TableCell cell, float ascent) {
        float alignment = 0;
        ComputedStyle cellFont = cell.resolveCellFont(layout, table.getName());

        cell.setX(layout.getCurrentX());
        cell.setFirstPage(layout.getPage());
        cell.setY(layout.getCurrentY());
        // apply the padding, then the vertical alignment shift
        layout.moveBy(cellFont.getPaddingLeft(), -cellFont.getPaddingTop());
        if ((alignment = cell.computeVerticalShift(layout, ascent)) > 0) {
            layout.moveBy(0f, -alignment);
        }

        // write content
        String value;
        if (StringUtils.isNotBlank(value = cell.toString())) {
            float cellWidth = cell.getWidth()
                    - cellFont.getPaddingLeft()
                    - cellFont.getPaddingRight();
            List<?> arr = new ListParser("table", layout, cellFont).parse(value);
            int sup = arr.size();
            ContentComponent elem;
            // Paragraphs draw at the cell width; other elements get half a line height of space
            // before them unless first and after them unless last.
            for (int i = 0; i < sup; i++) {
                if ((elem = (ContentComponent)arr.get(i)) instanceof Paragraph) {
                    ((Paragraph)elem).draw(layout, cellWidth, this);
                } else {
                    if (i != 0) {
                        layout.moveBy(0f, -cellFont.getLineHeight() / 2);
                    }
                    elem.placeIn(cellWidth);
                    if (i != sup - 1) {
                        layout.moveBy(0f, -cellFont.getLineHeight() / 2);
                    }
                }
            }
        } else {
            // A blank cell still takes one font size of height on its first page.
            cell.getFirstPage().getContentsShape().moveY(-cellFont.getFontSize());
        }

        // undo the left padding and add the bottom padding
        layout.getPage().getContentsShape().moveBy(-cellFont.getPaddingLeft(), -cellFont.getPaddingBottom());

        // save the end position of the cell
        cell.setContentStream(layout.getPage());
        cell.setVerticalOffset(layout.getCurrentY());
    }

}
