/*
 * Represents the adding of a table as a schema change whose SQL creates the table, then its
 * constraints, then its indexes.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * A table was added.
 */
public final class TableAdded extends SchemaChange {

    private final TableDefinition table;

    public TableAdded(TableDefinition table) {
        this.table = table;
    }

    @Override
    public final String toSql(DatabaseType type) {
        StringBuilder builder = new StringBuilder(table.toCreateSql(type));
        for (Constraint constraint : table.getConstraints()) {
            // Each later statement is prefixed with a semicolon, so the result carries none after
            // the last one.
            builder.append(";").append(constraint.toAlterSql(table));
        }

        for (IndexDefinition index : table.getIndexes()) {
            builder.append(";").append(index.toCreateSql(table));
        }

        return builder.toString();
    }

    @Override
    public final String toString() {
        return String.format("Table Added {Table: \"%s\"}", table);
    }
}
