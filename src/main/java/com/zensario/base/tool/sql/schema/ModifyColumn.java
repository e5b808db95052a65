package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

/**
 * This class is used to store all the information
 * regarding a column changed in a table.
 */

public final class ModifyColumn extends SchemaChange {

    private final TableDefinition table;
    private final Column beforeColumn;
    private final Column afterColumn;

    /**
     * The arguments come in after-then-before order, the reverse of the field order.
     */
    public ModifyColumn(TableDefinition table, Column after, Column before) {
        this.table = table;
        this.beforeColumn = before;
        this.afterColumn = after;
    }

    /**
     * @return the statement for altering the column, or null if no statement is generated
     */
    @Override
    public final String toSql(DatabaseType dbType) {
        // Type changes are only handled for sized types, or CLOB targets outside Derby
        if (!beforeColumn.getType().equals(afterColumn.getType()) && !afterColumn.isSized() &&
                (dbType == DatabaseType.DERBY || !Column.CLOB.equals(afterColumn.getType())))
            return null;

        // Size reductions are only handled for CLOB targets outside Derby
        if (afterColumn.getSize() < beforeColumn.getSize() &&
                (dbType == DatabaseType.DERBY || !Column.CLOB.equals(afterColumn.getType())))
            return null;

        // Unsized types such as INTEGER get no length. Nullability is never part of this
        // statement.
        String type = afterColumn.getPhysicalType(dbType);

        // Append size to sized types
        if (afterColumn.isSized())
            type += "(" + afterColumn.getSize() + ")";

        String name = afterColumn.getName();

        // For an Oracle VARCHAR widened from 50 to 100, this gives "... MODIFY NAME
        // VARCHAR2(100)". Derby takes the last branch, SET DATA TYPE.
        if (DatabaseType.ORACLE == dbType || DatabaseType.MY_SQL == dbType)
            return String.format("ALTER TABLE %s MODIFY %s %s", table, name, type);
        else if (DatabaseType.MS_SQL == dbType || DatabaseType.H2 == dbType)
            return String.format("ALTER TABLE %s ALTER COLUMN %s %s", table, name, type);
        else
            return String.format("ALTER TABLE %s ALTER %s SET DATA TYPE %s", table, name, type);
    }

    @Override
    public final String toString() {
        return String.format("Column Changed {Table: \"%s\", Before: \"%s\", After: \"%s\"}",
                this.table, this.beforeColumn, this.afterColumn);
    }
}
