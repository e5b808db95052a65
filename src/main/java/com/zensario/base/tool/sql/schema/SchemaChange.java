/*
 * One schema change that renders its own SQL for a given database type.
 */
package com.zensario.base.tool.sql.schema;

import com.zensario.base.tool.sql.DatabaseType;

public abstract class SchemaChange {

    public abstract String toSql(DatabaseType dbType);

}
