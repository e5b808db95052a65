package com.zensario.book.editor.table;

import com.zensario.base.tool.code.Highlighter;
import com.zensario.base.tool.code.Language;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.CiteBreakProtector;
import com.zensario.book.domain.ExportType;
import com.zensario.util.UnitConverter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Parse and encode the table cell HTML content at first, then it maintains the model member.
 */
class TableCell {

    /** The logger. */
    private static final Logger logger = Logger.getLogger(TableCell.class.getName());

    /** The largest colspan honoured, as in the HTML table processing model. */
    static final int MAX_COLSPAN = 1000;

    /** The largest rowspan honoured, as in the HTML table processing model. */
    static final int MAX_ROWSPAN = 65534;

    /**
     * Decides whether highlightedText strips code tags when no language is given.
     */
    private ExportType exportType;

    private String content;

    private boolean header;

    private boolean code;

    private String cssClass;

    /**
     * Stays 1 for cells built without a node, such as SpannedCell.
     */
    private int rowspan = 1;

    private int colspan = 1;

    /**
     * Not set here; TableGrid.assignIndices fills both indices once the cell is placed in the
     * grid.
     */
    private int rowIndex;

    private int columnIndex;

    private String dataKey;

    private String backgroundColor;

    /**
     * Constructor
     *
     * @param node the TD/TH element.
     */
    TableCell(Node node, ExportType exportType) {
        // With a null node every other field keeps its default: content null, not a header, not
        // code, spans of 1.
        this.exportType = exportType;
        if (node != null) {
            header = "th".equals(node.getTagName());
            // parse the custom css class
            String cls;
            if ((cls = node.getAttribute("class")) != null) {
                // The "code_cell" marker is taken out of cssClass and kept as the code flag;
                // getCssClasses adds it back.
                if (cls.contains("code_cell")) {
                    code = true;
                    cssClass = StringUtils.trim(cls.replace("code_cell", ""));
                } else {
                    cssClass = cls;
                }
            }

            // parse the span
            rowspan = clampSpan(UnitConverter.parseIntOrDefault(node.getAttribute("rowspan"), 1), MAX_ROWSPAN);
            // Both spans go through clampSpan, so "0" or a negative value becomes 1, and a colspan
            // of 5000 becomes 1000.
            colspan = clampSpan(UnitConverter.parseIntOrDefault(node.getAttribute("colspan"), 1), MAX_COLSPAN);

            // custom data key
            dataKey = node.getAttribute("data-key");

            // background color
            backgroundColor = node.getAttribute("data-background-color");

            // extract the content of table cell
            Node div = node.selectFirst("div");
            // A nested div wins over the cell's inner HTML, and it is kept whole, tag included.
            content = CiteBreakProtector.transformKeepingBreaks(div == null ? node.innerHtml() : div.toString(),
                    s -> BookUtils.convertToHtml(s, false)
            );
        }
    }

    /**
     * Keep a span value between 1 and the given maximum.
     *
     * @param span the parsed span.
     * @param max  the maximal span.
     * @return the span within range.
     */
    static int clampSpan(int span, int max) {
        // Lower bound first, then upper: clampSpan(-3, 1000) gives 1 and clampSpan(70000, 65534)
        // gives 65534.
        return Math.min(Math.max(span, 1), max);
    }

    /**
     * @return {@code true} is a header cell, {@code false} otherwise.
     */
    final boolean isHeader() {
        return header;
    }

    /**
     * @return the row index.
     */
    int getRowIndex() {
        return rowIndex;
    }

    /**
     * Set the row index.
     *
     * @param rowIndex the row index.
     */
    void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * @return the column index.
     */
    int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Set the column index.
     *
     * @param columnIndex the column index.
     */
    void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /**
     * Print the plain text in the table cell.
     *
     * @return the plain text content.
     */
    String plainText() {
        return highlightedText(null);
    }

    /**
     * Print the content of the table cell, highlighting code cells for the given language.
     *
     * @param language the code language, or {@code null} for no highlighting.
     * @return the content.
     */
    final String highlightedText(Language language) {
        // parse the code part (<code> element) of the table.
        if (code && content != null) {
            // Without a language, web export only removes the code tags, while other exports wrap
            // each line in its own code tag.
            if (language == null) {
                // in web displaying, the code tags are stripped.
                if (ExportType.WEB == exportType) {
                    return content.replaceAll("</?code>", "");
                }
                return wrapCodeLines(content);
            }
            // Any Throwable from the highlighter is logged and the unhighlighted lines are wrapped
            // instead, so one cell cannot stop the table from rendering.
            try {
                String html = new Highlighter().highlight(content, language);
                return wrapCodeLines(html);
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "table_cell_code_highlighter_failed", ex);
                return wrapCodeLines(content);
            }
        }
        return content;
    }

    /**
     * Split the code content into lines and wrap every line with "&lt;code&gt;" and "&lt;/code&gt;".
     *
     * @param source the source content.
     * @return a wrapped content.
     */
    private static String wrapCodeLines(String source) {
        StringBuilder builder = new StringBuilder();
        // String.split drops trailing empty parts, so "a\nb\n" gives
        // "<code>a</code>\n<code>b</code>", while an empty source gives "<code></code>".
        for (String e : source.split("\n")) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append("<code>").append(e).append("</code>");
        }
        return builder.toString();
    }

    /**
     * @return the css class of this table cell.
     */
    final String getCssClass() {
        return cssClass;
    }

    /**
     * @return the css class of this table cell, including "code_cell" for code cells.
     */
    final String getCssClasses() {
        // Examples: null with code gives "code_cell", "" gives "code_cell", and "left" gives "left
        // code_cell". Non-code cells return cssClass unchanged, null included.
        String cssClasses = cssClass;
        if (code) {
            if (cssClasses == null) {
                return "code_cell";
            } else {
                if (StringUtils.isNotBlank(cssClasses)) {
                    cssClasses += " ";
                }
                return cssClasses + "code_cell";
            }
        }
        return cssClasses;
    }

    /**
     * @return the row attribute in the HTML table.
     */
    int getRowspan() {
        return rowspan;
    }

    /**
     * @return the column attribute in the HTML table.
     */
    int getColspan() {
        return colspan;
    }

    /**
     * Shrink the rowspan with the given step and ensure the minimal value is 1.
     *
     * @param step the step to decrease rowspan.
     */
    void shrinkRowspan(int step) {
        // Never goes below 1: a rowspan of 3 shrunk by 5 becomes 1.
        this.rowspan = Math.max(1, rowspan - step);
    }

    /**
     * Shrink the colspan with the given step and ensure the minimal value is 1.
     *
     * @param step the step to decrease colspan.
     */
    void shrinkColspan(int step) {
        this.colspan = Math.max(1, colspan - step);
    }

    /**
     * @return the custom data key of this cell.
     */
    final String getDataKey() {
        return dataKey;
    }

    /**
     * @return the custom background color of this cell.
     */
    final String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String toString() {
        return String.format("%1$s[r: %2$d, c: %3$d]", content, rowspan, colspan);
    }


}
