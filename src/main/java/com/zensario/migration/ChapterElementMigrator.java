/*
 * Moves one chapter's element rows between two numbered versions of four related tables, all over
 * one pooled connection. The element ids are read from the source R table first. Each table then
 * gets an INSERT ... SELECT from SqlBuilder into the target version, and only after that a DELETE
 * from DeleteSqlBuilder on the source version. The L table is matched by those ids, inlined
 * through InClauseExpander; the other tables bind the chapter id to their single placeholder.
 */
package com.zensario.migration;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.book.domain.Chapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChapterElementMigrator {
    
    /** The log. */
    private static final Logger logger = Logger.getLogger(ChapterElementMigrator.class.getName());

    public ChapterElementMigrator() {
    }

    public final void copyElements(int fromVersion, int toVersion, final Chapter chapter) {
        // Equal versions name the same tables, so the copy would land in the source tables and the
        // delete pass would then remove every row of the chapter.
        if (fromVersion == toVersion) {
            return;
        }
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            // Ids are read once, before any insert, from the source R table, so both passes filter
            // the L table by the same list.
            List<String> elementIds = selectElementIds(connection, chapter, fromVersion);
            String[] tables = new String[] { "R_CHAPTER_ELEMENT_L_R", 
                                             "R_CHAPTER_ELEMENT_L", 
                                             "R_CHAPTER_ELEMENT_R", 
                                             "R_CHAPTER_ELEMENT" };
            for (String table: tables) {
                String sql = SqlBuilder.buildInsertSql(table, fromVersion, toVersion);
                if ("R_CHAPTER_ELEMENT_L".equals(table)) {
                    // With no ids the expander would throw on the empty list, so the L table is
                    // skipped in both passes.
                    if (elementIds.isEmpty())
                        continue;
                    sql = new InClauseExpander().expandValues(sql, elementIds);
                }
                logger.fine("INSERT: " + sql);
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    if (!"R_CHAPTER_ELEMENT_L".equals(table)) {
                        stmt.setString(1, chapter.getId());
                    }
                    stmt.execute();
                }
            }
            // The delete pass starts only after all four inserts have run; an SQLException in any
            // insert ends the method before anything is deleted.
            for (String table: tables) {
                String sql = DeleteSqlBuilder.buildDeleteSql(table, fromVersion);
                if ("R_CHAPTER_ELEMENT_L".equals(table)) {
                    if (elementIds.isEmpty())
                        continue;
                    sql = new InClauseExpander().expandValues(sql, elementIds);
                }
                logger.fine("DELETE: " + sql);
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    if (!"R_CHAPTER_ELEMENT_L".equals(table)) {
                        stmt.setString(1, chapter.getId());
                    }
                    stmt.execute();
                }
            }
        }
        catch (SQLException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        finally {
            ConnectionPool.releaseConnection(connection);
        }
    }

    private static List<String> selectElementIds(final Connection connection, final Chapter chapter, final int fromVersion) throws SQLException {
        List<String> list = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(String.format("SELECT R_CHAPTER_ELEMENT_ID FROM %s WHERE R_CHAPTER_ID = ?", SqlBuilder.tableName("R_CHAPTER_ELEMENT_R", fromVersion)))) {
            stmt.setString(1, chapter.getId());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // ids are inlined as SQL literals, so embedded quotes are doubled
                    String id = rs.getString(1);
                    // A null id yields the word null between quotes, since string concatenation
                    // turns the null reference into that text.
                    list.add("'" + (id == null ? null : id.replace("'", "''")) + "'");
                }
            }
        }
        return list;
    }
}
