package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * This class is used to store all the information
 * regarding a column added to a table.
 */

public final class AddColumn extends SchemaChange {

    private final TableDefinition table;
    private final Column column;

    /**
     * The SQL is built later, in toSql, for whichever dialect is passed in.
     */
    public AddColumn(TableDefinition table, Column column) {
        this.table = table;
        this.column = column;
    }

    /**
     * @return the statement for adding the column
     */
    @Override
    public final String toSql(DatabaseType dbType) {
        TableDefinition table = this.table;
        String colDef = column.toColumnDefinition(dbType);

        // Oracle and MS SQL use "ADD"; the other databases use "ADD COLUMN".
        if (DatabaseType.ORACLE == dbType || DatabaseType.MS_SQL == dbType)
            return String.format("ALTER TABLE %s ADD %s", table, colDef);
        else
            return String.format("ALTER TABLE %s ADD COLUMN %s", table, colDef);
    }

    @Override
    public final String toString() {
        return String.format("Column Added {Table: \"%s\", Column: \"%s\"}", table, column);
    }
}
