/*
 * Holds a parsed table's rows and columns and sorts each row into a header, body or footer group
 * by its section tag. Layout reads the groups in that order, while the flat row list keeps every
 * row in insertion order for toString. The style is optional and is created with a null name on
 * first read.
 */
package com.zensario.pdf.component.table;

import com.zensario.pdf.component.block.BoxModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Table: &lt;table&gt;
 *
 */
public final class Table extends BoxModel {
    private final String name;
    private TableStyle style;

    private final List<TableRow> rows = (new ArrayList<>());
    private final List<TableColumn> columns = (new ArrayList<>());
    private RowGroup header, body, footer;

    public Table(String name) {
        this.name = name;
    }

    public final String getName() {
        return (name);
    }

    public final void setStyleName(String name) {
        style = new TableStyle(name);
    }

    /**
     * Never returns null: an unnamed style is made on the first call and kept.
     */
    public final TableStyle getStyle () {
        if (style == null) {
            style = new TableStyle(null);
        }
        return (style);
    }


    /**
     * Every row lands in the flat list before its group; a group is created only when its first
     * row arrives, so the section getters return null for a table without that section.
     */
    public final void addRow(TableRow row, String tag) {
        rows.add(row);
        final RowGroup section;
        if ("thead".equals(tag)) {
            if (header == null) {
                header = (new RowGroup());
            }
            section = (header);
        } else if ("tbody".equals(tag)) {
            if (body == null) {
                body = (new RowGroup());
            }
            section = (body);
        } else if ("tfoot".equals(tag)) {
            if (footer == null) {
                footer = (new RowGroup());
            }
            section = (footer);
        } else {
            section = null;
        }
        section.addRow(row);
    }

    public final RowGroup getHeaderSection() {
        return header;
    }

    public final RowGroup getBodySection() {
        return body;
    }

    public final RowGroup getFooterSection() {
        return footer;
    }

    public final void addColumn(TableColumn column) {
        columns.add(column);
    }

    public final List<TableRow> getRows() {
        return (rows);
    }

    public final List<TableColumn> getColumns() {
        return (columns);
    }

    @Override
    public final String toString() {
        StringBuilder s;
        (s = new StringBuilder()).append("<").append(style.getName()).append(">\n");
        for (final TableRow row : rows) {
            s.append(row).append("\n");
        }
        return s.toString();
    }

}
