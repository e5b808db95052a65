/*
 * Describes an index removed from a table and renders the DROP INDEX statement in the form each
 * database type expects.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * A change where an index has been dropped.
 */
public final class DropIndexChange extends SchemaChange {

    private final TableDefinition table;
    private final IndexDefinition index;


    public DropIndexChange(final TableDefinition table, final IndexDefinition index) {
        this.table = table;
        this.index = index;
    }


    @Override
    public final String toSql(DatabaseType type) {
        // MS SQL and MySQL need the table named with ON, e.g. "DROP INDEX I1 ON T"; every other
        // type drops by index name only.
        if (type == DatabaseType.MS_SQL || type == DatabaseType.MY_SQL) {
            return String.format("DROP INDEX %s ON %s", index.getName(), table);
        } else {
            return String.format("DROP INDEX %s", index.getName());
        }
    }


    @Override
    public final String toString() {
        return String.format("Index Dropped {Table: \"%s\", Index: \"%s\"}", table, index);
    }
}
