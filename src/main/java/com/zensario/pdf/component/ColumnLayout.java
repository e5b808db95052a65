package com.zensario.pdf.component;

/**
 * Lays the flow out in columns of equal width side by side: when a column is full the pen moves to
 * the top of the next one, and only after the last column to a new page.
 */
final class ColumnLayout {

    /** Space between two columns. */
    private static final float GAP = 12f;

    private final DocumentFlow flow;
    private final int columnCount;
    private final float columnWidth;
    private float topY;
    private float bottomY;
    private int column;

    ColumnLayout(DocumentFlow flow, int columnCount) {
        this.flow = flow;
        // A column count below one is taken as one.
        this.columnCount = Math.max(1, columnCount);
        // E.g. a content width of 500 with 3 columns gives (500 - 2 × 12) / 3 ≈ 158.67 per column.
        this.columnWidth = (flow.getPageContext().getContentWidth() - GAP * (this.columnCount - 1)) / this.columnCount;
        this.topY = flow.getCurrentY();
        this.bottomY = topY;
    }

    final float getColumnWidth() {
        return columnWidth;
    }

    /**
     * Called when the current column is full: moves to the next column and returns false, or,
     * after the last column, back to the first one and returns true so a new page is taken.
     */
    final boolean next() {
        // y falls down the page, so the minimum is the lowest point any column has reached; apply
        // uses it.
        bottomY = Math.min(bottomY, flow.getCurrentY());
        if (column < columnCount - 1) {
            column++;
            flow.moveBy(columnWidth + GAP, 0);
            flow.setCurrentY(topY);
            return false;
        }
        // Back by the whole offset of the last column, e.g. from column 2 the pen moves left by 2
        // × (width + GAP).
        flow.moveBy(-column * (columnWidth + GAP), 0);
        column = 0;
        // Columns on the following pages start at the content top.
        topY = flow.getPageContext().getContentTop();
        bottomY = topY;
        return true;
    }

    /** Ends the columns: the pen goes back to the first column, below the longest one. */
    final void apply() {
        // In the first column the pen already stands at the lowest point, so nothing moves.
        if (column > 0) {
            float lowest = Math.min(bottomY, flow.getCurrentY());
            flow.moveBy(-column * (columnWidth + GAP), 0);
            flow.setCurrentY(lowest);
            column = 0;
        }
    }
}
