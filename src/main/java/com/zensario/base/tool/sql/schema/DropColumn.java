package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * This class is used to store all the information
 * regarding a column dropped in a table.
 */

public final class DropColumn extends SchemaChange {

    private final TableDefinition table;
    private final Column column;

    public DropColumn(TableDefinition table, Column column) {
        this.table = table;
        this.column = column;
    }

    /**
     * @return always null, no statement is generated for dropped columns
     */
    @Override
    public final String toSql(DatabaseType dbType) {
        // A null statement means nothing is run for this change. The drop is still described by
        // toString.
        return null;
    }

    @Override
    public final String toString() {
        return String.format("Column Dropped {Table: \"%s\", Column: \"%s\"}", table, column);
    }
}
