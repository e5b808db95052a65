/*
 * Describes a named primary key constraint over an ordered list of columns added one by one. It
 * can check whether an index covers the same columns in the same order, and it builds the ALTER
 * TABLE statement that adds the key.
 */
package com.zensario.base.tool.sql.schema;

import java.util.ArrayList;
import java.util.List;

public final class Constraint {

    enum Type {PK}

    private final String name;
    private final Type type;

    /**
     * Created on the first addColumn; null until then.
     */
    private List<Column> columns;

    Constraint(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Null columns are skipped. For example ID, null, NAME gives "ID, NAME".
     */
    private String joinColumnNames() {
        StringBuilder sb = null;

        for (Column column : columns)
            if (column != null) {
                if (sb == null)
                    sb = new StringBuilder();
                else
                    sb.append(", ");

                sb.append(column.getName());
            }

        return sb.toString();
    }

    public final void addColumn(Column column) {
        if (columns == null)
            columns = new ArrayList();

        columns.add(column);
    }

    /**
     * Names must match position by position, so (ID, NAME) does not match an index on (NAME, ID).
     * A null column on either side also means no match.
     */
    public final boolean matchesIndex(IndexDefinition indexDef) {
        if (columns == null)
            return false;

        List<Column> indexColumns = indexDef.getColumns();

        if (indexColumns != null && columns.size() == indexColumns.size()) {
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                Column derbyIndexColumn = indexColumns.get(i);

                if (column == null || derbyIndexColumn == null ||
                        !column.getName().equals(derbyIndexColumn.getName()))
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * PK is the only type, so null is returned only if more types are added.
     */
    public final String toAlterSql(TableDefinition table) {
        if (type == Type.PK)
            return String.format("ALTER TABLE %1$s ADD CONSTRAINT %2$s PRIMARY KEY (%3$s)",
                    table.getName(), name, joinColumnNames());

        return null;
    }

    /**
     * Names over 30 characters are rejected.
     */
    final void validateName() {
        if (name.length() > 30)
            throw new IllegalArgumentException("length_of_name(" + name + ")_cannot_exceed_30");
    }

    public final String toString() {
        StringBuilder b = new StringBuilder(name);
        if (columns != null && !columns.isEmpty())
            b.append(" (").append(joinColumnNames()).append(")");

        return b.toString();
    }
}
