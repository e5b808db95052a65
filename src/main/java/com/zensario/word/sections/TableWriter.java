/*
 * Converts a Table model into a WordprocessingML table: table properties and a column grid, then
 * the header, body and footer row groups in that order. Column widths come from a
 * WordTableMeasurer laid out against a fixed width, then scaled to integers for both the grid and
 * each cell's w:tcW. Row spans are written as a restart cell followed by continuation cells built
 * from RowSpanCell placeholders. Cell text is handed to TextRenderer with the current WordWriter.
 * Header shading is resolved from the table style cache once per table name and kept for the life
 * of the instance.
 */
package com.zensario.word.sections;

import com.zensario.book.domain.render.TextRenderer;
import com.zensario.color.ColorScheme;
import com.zensario.pdf.component.table.RowGroup;
import com.zensario.pdf.component.table.RowSpanCell;
import com.zensario.pdf.component.table.SectionType;
import com.zensario.pdf.component.table.Table;
import com.zensario.pdf.component.table.TableCell;
import com.zensario.pdf.component.table.TableColumn;
import com.zensario.pdf.component.table.TableRow;
import com.zensario.pdf.component.table.TableWidthSpec;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.pdf.style.TableStyleSet;
import com.zensario.theme.Border;
import com.zensario.theme.StyleType;
import com.zensario.util.UnitConverter;
import com.zensario.word.WordMaker;
import com.zensario.word.writer.WordWriter;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders table structure (w:tbl > w:tr > w:tc) to WordprocessingML.
 *
 * @see WordWriter
 * @see Table
 */
public final class TableWriter {

    private final WordMaker wordMaker;
    /**
     * Reassigned at the start of every writeTable call and read by writeTableCell during that
     * call.
     */
    private WordWriter styles;
    /**
     * Maps table name to the hex header fill computed by cellShading. Entries are never removed,
     * so later lookups for a name reuse the first result.
     */
    private final Map<String, String> colorCache = new HashMap<>();

    public TableWriter(WordMaker wordMaker) {
        this.wordMaker = wordMaker;
    }

    /**
     * Write table content to the provided writer.
     */
    public final void writeTable(XmlWriter xml, Table tableInfo,
                           TableWidthSpec tableWidth,
                           boolean header) {
        if (tableInfo == null) {
            return;
        }

        // Fetched on every call so the cell renderer uses the current Word writer.
        styles = this.wordMaker.getWordWriter();

        xml.openTag("w:tbl");
        xml.openTag("w:tblPr");
        xml.emptyTag("w:tblStyle", "w:val",
                          styles.getStyle(StyleType.TABLE, header)
                                  .getStyleId());

        // pct units are fiftieths of a percent, so 5000 is full width; the auto case lets Word
        // size the table.
        if (tableWidth.isAuto()) {
            xml.emptyTag("w:tblW", "w:w", 0,
                              "w:type", "auto");
        } else {
            xml.emptyTag("w:tblW", "w:w", 5000,
                              "w:type", "pct");
        }

        xml.emptyTag("w:tblLook", "w:val", "04A0", "w:firstRow",
                          1, "w:lastRow", 0, "w:firstColumn", 1, "w:lastColumn", 0,
                          "w:noHBand", 0, "w:noVBand", 1);
        xml.openTag("/w:tblPr");

        // The grid below is written only after this layout has run, and it reads getNaturalWidth
        // from the same table's columns.
        WordTableMeasurer pdfTableWidth = new WordTableMeasurer(tableInfo, tableWidth, wordMaker);
        pdfTableWidth.layoutColumns(451.2756F);

        xml.openTag("w:tblGrid");
        for (TableColumn column : tableInfo.getColumns()) {
            xml.emptyTag("w:gridCol", "w:w",
                              gridColumnWidth(column));
        }
        xml.openTag("/w:tblGrid");

        writeTableSection(xml, tableInfo.getHeaderSection(),
                          SectionType.HEADER, tableInfo);
        writeTableSection(xml, tableInfo.getBodySection(),
                          SectionType.BODY, tableInfo);
        writeTableSection(xml, tableInfo.getFooterSection(),
                          SectionType.FOOTER, tableInfo);

        xml.openTag("/w:tbl");
    }

    private void writeTableSection(XmlWriter xml, RowGroup section,
                                   SectionType sectionType, Table table) {
        if (section == null) {
            return;
        }

        for (TableRow row : section.getRows()) {
            xml.openTag("w:tr");

            xml.openTag("w:trPr");
            xml.emptyTag("w:cantSplit");
            // Every row is kept on one page by cantSplit. Header-section rows are also marked
            // w:tblHeader, so Word repeats them on each page the table spans.
            if (sectionType == SectionType.HEADER) {
                xml.emptyTag("w:tblHeader");
            }
            xml.openTag("/w:trPr");

            for (TableCell cell : row.getCells()) {
                writeTableCell(xml, cell,
                        sectionType, table);
            }

            xml.openTag("/w:tr");
        }
    }

    private void writeTableCell(XmlWriter xml, TableCell cell,
                                SectionType sectionType, Table table) {
        // A RowSpanCell stands in a lower row for a cell merged from above. A continuation w:tc is
        // written only when the root has a rowspan, lies in another row, and sits at the same
        // index in its row as the placeholder does in its own row; otherwise the placeholder
        // writes nothing. For example, with a rowspan root at index 1 of row 0, placeholders at
        // index 1 of rows 1 and 2 each become continuation cells.
        if (cell instanceof RowSpanCell rowSpanCell) {
            TableCell rootCell = rowSpanCell.getMergedCell();

            TableRow cellRow = cell.getRow();
            TableRow rootRow = rootCell.getRow();

            if (rootCell.hasRowspan() && cellRow != rootRow) {
                if (cellRow.indexOfCell(cell) == rootRow.indexOfCell(rootCell)) {
                    xml.openTag("w:tc");

                    xml.openTag("w:tcPr");

                    writeCellWidth(xml, cell);

                    if (rootCell.getColspan() > 1) {
                        xml.emptyTag("w:gridSpan", "w:val", rootCell.getColspan());
                    }

                    // A vMerge with no value continues the merge begun by the root's restart. The
                    // gridSpan is copied from the root so the merged block keeps its width.
                    xml.emptyTag("w:vMerge");

                    xml.openTag("/w:tcPr");

                    // A table cell must hold at least one paragraph, so the continuation cell gets
                    // an empty one.
                    xml.emptyTag("w:p");

                    xml.openTag("/w:tc");
                }
            }
        } else {
            xml.openTag("w:tc");

            xml.openTag("w:tcPr");

            writeCellWidth(xml, cell);

            if (cell.getColspan() > 1) {
                xml.emptyTag("w:gridSpan", "w:val", cell.getColspan());
            }

            if (cell.hasRowspan()) {
                xml.emptyTag("w:vMerge", "w:val", "restart");
            }

            String bgColor = null;
            String fgColor = null;

            // A cell's own background sets both the fill and the text color passed to
            // TextRenderer. Without one, only header cells are shaded, using the table's header
            // color, and fgColor stays null.
            ColorScheme bgColorSpec = cell.getBackgroundColor();
                if (bgColorSpec != null) {
                bgColor = UnitConverter.toHex(bgColorSpec.toAwtColor(500));
                fgColor = UnitConverter.toHex(bgColorSpec.getTextAwtColor());

                xml.emptyTag("w:shd", "w:val", "clear",
                               "w:color", "auto", "w:fill", bgColor);
            } else {
                if (cell.isHeader()) {
                    String shadeColor = cellShading(table);
                    xml.emptyTag("w:shd", "w:val", "clear",
                                   "w:color", "auto", "w:fill", shadeColor);
                }
            }

            String valign = cell.getVerticalAlign();
            if (valign != null) {
                // Word's vAlign uses center rather than middle; other values pass through
                // unchanged.
                if (valign.equals("middle")) {
                    valign = "center";
                }

                xml.emptyTag("w:vAlign", "w:val", valign);
            }

            xml.openTag("/w:tcPr");

            // TextRenderer receives the WordWriter, not this xml. Footer cells get
            // TABLE_HEADER_CELL style because only the body section maps to TABLE_CELL.
            new TextRenderer(styles, cell.toString(), true,
                    cell.getHorizontalAlign(),
                    fgColor,
                    sectionType == SectionType.BODY ? StyleType.TABLE_CELL
                            : StyleType.TABLE_HEADER_CELL).write();

            xml.openTag("/w:tc");
        }
    }

    private void writeCellWidth(XmlWriter xml, TableCell cell) {
        final int width = gridColumnWidth(cell.getColumn());

        xml.emptyTag("w:tcW", "w:w", width, "w:type", "dxa");
    }

    // Scales the laid-out column width to the grid width in twips
    private static int gridColumnWidth(TableColumn column) {
        // A missing column gives width 0. Otherwise the natural width is multiplied by 9224,
        // divided by the 451.2756 passed to layoutColumns, and truncated: for example, 225.6378
        // becomes 4612.
        if (column == null) {
            return 0;
        }

        return (int) ((9224.0F * column.getNaturalWidth())
                / 451.2756F);
    }

    private String cellShading(Table tableInfo) {
        String tableName = tableInfo.getName();

        if (colorCache.containsKey(tableName)) {
            return colorCache.get(tableName);
        }

        TableStyleSet tableStyle = wordMaker.getStyleCache().getTableStyle(tableName);

        Border background;
        Color backgroundColor = null;
        // The first non-null color found is used, checking the header cell, then the header row,
        // then the header. If none has a color, grey 229,229,229 is used. That fallback is also
        // cached under the table name.
        if ((background = tableStyle.getHeaderCell()) != null) {
            backgroundColor = background.getColor();
        }

        if (backgroundColor == null && (background = tableStyle.getHeaderRow()) != null) {
            backgroundColor = background.getColor();
        }

        if (backgroundColor == null && (background = tableStyle.getHeader()) != null) {
            backgroundColor = background.getColor();
        }

        if (backgroundColor == null) {
            backgroundColor = new Color(229, 229, 229);
        }

        String hex = UnitConverter.toHex(backgroundColor);
        colorCache.put(tableName, hex);

        return hex;
    }
}
