/*
 * Deletes the link rows of every chapter element in a book, publishing or chapter. One query on a
 * pooled connection first selects the element ids. Matching rows are then deleted from the link
 * table in batches of at most BATCH_SIZE ids, each batch a single DELETE with one placeholder per
 * id. The connection is released in the finally block, and any SQLException is rethrown as a
 * RuntimeException.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.model.ChapterTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class LinkRemover {

    private final static int BATCH_SIZE = 50;

    public final void deleteByBook(final Book book) {
        deleteLinks(book, null, null);
    }

    public final void deleteByPublishing(final Publishing publishing) {
        // The publishing's id is looked up as a book id, so its elements are found through
        // R_CHAPTER rows whose R_BOOK_ID equals it.
        deleteLinks(null, null, publishing);
    }

    public final void deleteByChapter(final Chapter chapter) {
        deleteLinks(null, chapter, null);
    }

    private void deleteLinks(final Book book, final Chapter chapter, final Publishing publishing) {
        Connection con = null;
        try {
            con = ConnectionPool.acquireConnection();

            List<String> elementIds = null;
            if (book != null) {
                elementIds = findIdsByBook(con, book.getId());
            } else if (chapter != null) {
                elementIds = findIdsByChapter(con, chapter);
            } else if (publishing != null) {
                elementIds = findIdsByBook(con, publishing.getId());
            }

            // Ids are sliced so that no statement exceeds BATCH_SIZE placeholders, e.g. 120 ids
            // run as 50, 50 and 20; an empty id list issues no DELETE.
            for (int i = 0; i < elementIds.size(); i += BATCH_SIZE) {
                final List<String> batch = elementIds.subList(i, Math.min(elementIds.size(), i + BATCH_SIZE));
                try (final PreparedStatement st = con.prepareStatement(buildDeleteSql(batch.size()))) {
                    for (int j = 0; j < batch.size(); j++) {
                        st.setString(j + 1, batch.get(j));
                    }
                    st.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionPool.releaseConnection(con);
        }
    }

    /**
     * For count 3 this yields "DELETE FROM <table>_L WHERE R_ID IN (?, ?, ?)", where <table> is
     * ChapterTables.defaultTableName().
     */
    private static String buildDeleteSql(final int count) {
        StringBuilder sb = new StringBuilder(String.format("DELETE FROM %s_L WHERE R_ID IN (",
                ChapterTables.defaultTableName()));
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("?");
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * A subquery over R_CHAPTER lets one statement cover every chapter of the book.
     */
    private List<String> findIdsByBook(final Connection con, final String bookId) {
        final String sql = String.format("SELECT R_ID FROM %s WHERE R_CHAPTER_ID IN" +
                        " (SELECT R_ID FROM R_CHAPTER WHERE R_BOOK_ID = ?)",
                ChapterTables.defaultTableName());
        return queryIds(con, sql, bookId);
    }

    private List<String> findIdsByChapter(final Connection con, final Chapter chapter) {
        final String sql = String.format("SELECT R_ID FROM %s WHERE R_CHAPTER_ID = ?",
                ChapterTables.defaultTableName());
        return queryIds(con, sql, chapter.getId());
    }

    /**
     * Reads the first column of each row into a list, which is empty when nothing matches;
     * try-with-resources closes the statement and the result set.
     */
    private static List<String> queryIds(final Connection con, final String sql, final String param) {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                final List<String> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
