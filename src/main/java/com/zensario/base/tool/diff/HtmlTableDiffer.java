/*
 * Compares two HTML tables cell by cell by position and rewrites the cell contents of both parsed
 * trees with highlight markup. It then returns the serialized trees as the old and new texts. The
 * caption is compared first, then thead, tbody and tfoot. Rows and cells are paired in order, and
 * surplus ones on either side are marked wholly added or deleted. The DifferOriginType passed to
 * the marking helpers names the side lacking the rows: OLD marks them added, RECENT marks them
 * deleted.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.DifferOriginType.OLD;
import static com.zensario.base.tool.diff.DifferOriginType.RECENT;
import static com.zensario.base.tool.diff.Differs.highlightDiff;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;

/**
 * 表格十字对比, 按表格的单元格作为对比元素
 */
public final class HtmlTableDiffer implements Differ {

    private final Node oldDoc;
    private final Node newDoc;

    /**
     * Both inputs are parsed once here, and diff edits these trees in place, so a second call
     * works on content that is already highlighted.
     */
    public HtmlTableDiffer(String oldVal, String newVal) {
        this.oldDoc = new HtmlParser(oldVal).parse();
        this.newDoc = new HtmlParser(newVal).parse();
    }

    @Override
    public final DiffResult diff() {
        DiffResult res = new DiffResult();
        // Lookups start from the first child of each parsed root.
        Node oldCaption = oldDoc.firstChild().selectFirst("caption");
        Node newCaption = newDoc.firstChild().selectFirst("caption");
        // A caption present on only one side is marked whole; when neither side has one, nothing
        // is written.
        if (oldCaption == null && newCaption != null) {
            markAdded(newCaption);
        }
        else if (oldCaption != null && newCaption == null) {
            markDeleted(oldCaption);
        }
        else if (oldCaption != null) { // 都非空
            diffCellPair(oldCaption, newCaption);
        }
        diffSection("thead", "th");
        diffSection("tbody", "td");
        diffSection("tfoot", "th");
        res.appendOld(oldDoc.toString());
        res.appendNew(newDoc.toString());
        return res;
    }

    private void diffSection(String name, String cellName) {
        Node oldSection = oldDoc.firstChild().selectFirst(name);
        Node newSection = newDoc.firstChild().selectFirst(name);
        if (oldSection == null && newSection != null) {
            markRows(newSection, cellName, OLD);
        }
        else if (oldSection != null && newSection == null) {
            markRows(oldSection, cellName, RECENT);
        }
        else if (oldSection != null) { // 都非空
            diffRows(oldSection, newSection, cellName);
        }
    }

    private void diffRows(Node oldSection, Node newSection, String name) {
        // Rows are paired purely by position through sibling links; leftover old rows are marked
        // deleted and leftover new rows added.
        Node oldRow = oldSection.selectFirst("tr");
        Node newRow = newSection.selectFirst("tr");
        while (oldRow != null && newRow != null) {
            diffCells(oldRow, newRow, name);
            oldRow = oldRow.nextSibling();
            newRow = newRow.nextSibling();
        }
        while (oldRow != null) {
            markCells(oldRow, name, RECENT);
            oldRow = oldRow.nextSibling();
        }
        while (newRow != null) {
            markCells(newRow, name, OLD);
            newRow = newRow.nextSibling();
        }
    }

    private void diffCells(Node oldRow, Node newRow, String name) {
        Node oldCell = oldRow.selectFirst(name);
        Node newCell = newRow.selectFirst(name);
        while (oldCell != null && newCell != null) {
            // Highlighting targets each cell's div or p block rather than the cell node itself.
            diffCellPair(contentBlock(oldCell), contentBlock(newCell));
            oldCell = oldCell.nextSibling();
            newCell = newCell.nextSibling();
        }
        while (oldCell != null) {
            markDeleted(contentBlock(oldCell));
            oldCell = oldCell.nextSibling();
        }
        while (newCell != null) {
            markAdded(contentBlock(newCell));
            newCell = newCell.nextSibling();
        }

    }

    /**
     * Marks every cell in every row of a section that exists on one side only.
     */
    private void markRows(Node section, String name, DifferOriginType type) {
        for (Node row = section.selectFirst("tr"); row != null; row = row.nextSibling()) {
            markCells(row, name, type);
        }
    }

    private void markCells(Node row, String name, DifferOriginType type) {
        for (Node cell = row.selectFirst(name); cell != null; cell = cell.nextSibling()) {
            if (OLD == type) {
                markAdded(contentBlock(cell));
            }
            else if (RECENT == type) {
                markDeleted(contentBlock(cell));
            }
        }
    }

    /**
     * Diffing against an empty old text puts the whole cell text inside an added span.
     */
    private void markAdded(Node cell) {
        HighlightPair cb = highlightDiff("", cellText(cell));
        setCellHtml(cell, cb.getRight().toString());
    }

    private void markDeleted(Node cell) {
        HighlightPair cb = highlightDiff(cellText(cell), "");
        setCellHtml(cell, cb.getLeft().toString());
    }

    private void diffCellPair(Node oldCell, Node newCell) {
        HighlightPair cb = highlightDiff(cellText(oldCell), cellText(newCell));
        setCellHtml(oldCell, cb.getLeft().toString());
        setCellHtml(newCell, cb.getRight().toString());
    }

    /**
     * Null gives empty text; otherwise the children's toString forms are joined, giving the inner
     * markup.
     */
    private static String cellText(Node node) {
        if (node == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Node child : node.getChildren()) { // collect inner html nodes
            result.append(child.toString());
        }
        return result.toString();
    }

    /**
     * A null block, as when a cell has neither a div nor a p, leaves the cell unchanged.
     */
    private static void setCellHtml(Node cell, String val) {
        if (cell != null) {
            cell.setText(val);
        }
    }

    /**
     * Prefers a div and falls back to p; returns null when neither is found.
     */
    private static Node contentBlock(Node cell) {
        Node block = cell.selectFirst("div");
        if (block == null) {
            block = cell.selectFirst("p");
        }
        return block;
    }

}
