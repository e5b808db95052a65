/*
 * Holds an index's name and ordered columns, added one at a time, and renders them as a CREATE
 * INDEX statement or a readable label. The column list stays null until the first addColumn call.
 */
package com.zensario.base.tool.sql.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a table index.
 */
public final class IndexDefinition {

    private final String name;

    private List<Column> columns = null;


    public IndexDefinition(final String name) {
        // A null name becomes "N/A", so later equals and length checks never see null.
        this.name = name == null ? "N/A" : name;
    }


    public final String getName() {
        return this.name;
    }


    /**
     * Joins column names with ", ", e.g. columns A and B give "A, B"; the buffer is made on the
     * first column.
     */
    private String buildColumnList() {
        StringBuilder buffer = null;
        for (Column column : columns) {
            if (buffer == null) {
                buffer = new StringBuilder();
            } else {
                buffer.append(", ");
            }
            buffer.append(column.getName());
        }
        return buffer.toString();
    }


    public final List<Column> getColumns() {
        return columns;
    }


    public final void addColumn(final Column column) {
        if (columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(column);
    }


    public final boolean isDifferentFrom(IndexDefinition that) {
        // Two definitions match only when names are equal, both have columns, and the column names
        // agree position by position; otherwise, including when either side has no columns, they
        // count as different.
        if (this.name.equals(that.name) && (this.columns != null && that.columns != null)) {
            if (this.columns.size() != that.columns.size()) {
                return true;
            }
            for (int p = 0; p < this.columns.size(); p++) {
                if (!this.columns.get(p).getName().equals(that.columns.get(p).getName())) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    public final String toCreateSql(final TableDefinition table) {
        return String.format("CREATE INDEX %1$s ON %2$s (%3$s)", this.name, table.getName(), buildColumnList());
    }

    final void validateName() {
        // A name longer than 30 characters, e.g. 31, throws IllegalArgumentException.
        if (name.length() > 30) {
            throw new IllegalArgumentException("length_of_name(" + name + ")_cannot_exceed_30");
        }
    }

    public final boolean hasColumn(String value) {
        for (Column column : columns) {
            if (column.getName().equals(value)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder(name);
        if (columns != null && !columns.isEmpty()) {
            buffer.append(" (").append(buildColumnList()).append(")");
        }
        return buffer.toString();
    }
}
