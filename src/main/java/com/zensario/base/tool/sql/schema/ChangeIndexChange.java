/*
 * Replaces an index on a table by emitting a drop of the old definition followed by a create of
 * the new one, in one string.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * A change where an index is dropped and recreated with a new definition.
 */
public final class ChangeIndexChange extends SchemaChange {

    private final TableDefinition table;
    private final IndexDefinition before;
    private final IndexDefinition after;


    public ChangeIndexChange(final TableDefinition table, final IndexDefinition before,
            final IndexDefinition after) {
        this.table = table;
        this.before = before;
        this.after = after;
    }


    @Override
    public final String toSql(final DatabaseType type) {
        // Reuses DropIndexChange so the per-database DROP syntax lives in one place; the semicolon
        // divides the two statements, e.g. "DROP INDEX I1;CREATE INDEX I1 ON T (A)" outside MS SQL
        // and MySQL.
        String sql = new DropIndexChange(table, before).toSql(type) + ";";
        sql += after.toCreateSql(table);
        return sql;
    }


    @Override
    public final String toString() {
        return String.format("Index Changed {Table: \"%s\", Before: \"%s\", After: \"%s\"}", table, before, after);
    }
}
