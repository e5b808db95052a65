/*
 * Represents the dropping of a table as a schema change; toString names the table, e.g. Table
 * Dropped {Table: "R_ORDER"}.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * A table was dropped.
 */
public final class TableDropped extends SchemaChange {

    private final TableDefinition table;

    public TableDropped(TableDefinition table) {
        this.table = table;
    }

    @Override
    public final String toSql(DatabaseType type) {
        return null;
    }

    @Override
    public final String toString() {
        return String.format("Table Dropped {Table: \"%s\"}", table);
    }
}
