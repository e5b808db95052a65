/*
 * Builds the INSERT ... SELECT that copies one chapter's rows from one version of an element table
 * to another. It also maps a base table name plus a version to the physical table name, a mapping
 * that DeleteSqlBuilder inherits.
 */
package com.zensario.migration;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;

public class SqlBuilder {

    public SqlBuilder() {
    }

    /** Oracle gets the SELECT of an INSERT ... SELECT in parentheses; the other databases take it bare. */
    private static boolean needsParenthesizedSelect() {
        return ConnectionPool.getDatabaseType() == DatabaseType.ORACLE;
    }

    /**
     * Without Oracle, ("R_CHAPTER_ELEMENT_R", 0, 2) gives INSERT INTO R_CHAPTER_ELEMENT_2_R SELECT
     * * FROM R_CHAPTER_ELEMENT_R WHERE R_CHAPTER_ID = ?.
     */
    static String buildInsertSql(final String tableName, int fromVersion, int toVersion) {
        String fromTable = tableName(tableName, fromVersion);
        String toTable = tableName(tableName, toVersion);
        StringBuilder sql = new StringBuilder();
        // SELECT * copies by column position, so the source and target tables must have the same
        // columns in the same order.
        sql.append(String.format("INSERT INTO %s ", toTable));
        if (needsParenthesizedSelect())
            sql.append("(");
        sql.append(String.format("SELECT * FROM %s", fromTable));
        if ("R_CHAPTER_ELEMENT".equals(tableName) ||
            "R_CHAPTER_ELEMENT_R".equals(tableName)) {
            sql.append(" WHERE R_CHAPTER_ID = ?");
        }
        else if ("R_CHAPTER_ELEMENT_L".equals(tableName)) {
            // VALUES is a marker for InClauseExpander, which puts the quoted element ids in its
            // place before the statement is prepared.
            sql.append(" WHERE R_ID IN (VALUES)");
        }
        else if ("R_CHAPTER_ELEMENT_L_R".equals(tableName)) {
            sql.append(" WHERE R_GROUP = ?");
        }
        if (needsParenthesizedSelect())
            sql.append(")");
        return sql.toString();
    }

    /**
     * Version 0 keeps the base name; any other version goes right after R_CHAPTER_ELEMENT_, so
     * ("R_CHAPTER_ELEMENT_L_R", 3) gives R_CHAPTER_ELEMENT_3_L_R. Any other base name throws
     * IllegalArgumentException.
     */
    static String tableName(String tableName, int version) {
        if ("R_CHAPTER_ELEMENT".equals(tableName)) {
            if (version == 0)
                return "R_CHAPTER_ELEMENT";
            else 
                return String.format("R_CHAPTER_ELEMENT_%d", version);
        }
        if ("R_CHAPTER_ELEMENT_R".equals(tableName)) {
            if (version == 0)
                return "R_CHAPTER_ELEMENT_R";
            else 
                return String.format("R_CHAPTER_ELEMENT_%d_R", version);
        }
        if ("R_CHAPTER_ELEMENT_L".equals(tableName)) {
            if (version == 0)
                return "R_CHAPTER_ELEMENT_L";
            else 
                return String.format("R_CHAPTER_ELEMENT_%d_L", version);
        }
        if ("R_CHAPTER_ELEMENT_L_R".equals(tableName)) {
            if (version == 0)
                return "R_CHAPTER_ELEMENT_L_R";
            else 
                return String.format("R_CHAPTER_ELEMENT_%d_L_R", version);
        }
        throw new IllegalArgumentException();
    }
}
