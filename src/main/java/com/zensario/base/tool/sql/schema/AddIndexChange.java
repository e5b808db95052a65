/*
 * Describes one index added to a table; its SQL is the index's own CREATE INDEX statement built
 * against that table.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * A change where an index was added to the table.
 */
public final class AddIndexChange extends SchemaChange {

    private final TableDefinition table;
    private final IndexDefinition index;


    public AddIndexChange(final TableDefinition table, final IndexDefinition index) {
        this.table = table;
        this.index = index;
    }


    @Override
    public final String toSql(DatabaseType type) {
        // The type argument is unused, so every database gets the same CREATE INDEX text.
        return index.toCreateSql(table);
    }


    @Override
    public final String toString() {
        return String.format("Index Added {Table: \"%s\", Index: \"%s\"}", table, index);
    }
}
