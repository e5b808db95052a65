/*
 * Builds the DELETE that removes one chapter's rows from a versioned element table. It reuses the
 * inherited tableName mapping and the same WHERE clauses as SqlBuilder's INSERT, but never adds
 * the Oracle parentheses.
 */
package com.zensario.migration;

public final class DeleteSqlBuilder extends SqlBuilder {

    static String buildDeleteSql(final String tableName, final int version) {
        String table = tableName(tableName, version);
        StringBuilder sql = new StringBuilder();
        sql.append(String.format("DELETE FROM %s", table));
        if ("R_CHAPTER_ELEMENT".equals(tableName) ||
            "R_CHAPTER_ELEMENT_R".equals(tableName)) {
            sql.append(" WHERE R_CHAPTER_ID = ?");
        }
        else if ("R_CHAPTER_ELEMENT_L".equals(tableName)) {
            sql.append(" WHERE R_ID IN (VALUES)");
        }
        else if ("R_CHAPTER_ELEMENT_L_R".equals(tableName)) {
            sql.append(" WHERE R_GROUP = ?");
        }
        return sql.toString();
    }
}
