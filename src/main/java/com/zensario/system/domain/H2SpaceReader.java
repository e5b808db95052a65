/*
 * Reads from H2 the total size of each table and each index in the PUBLIC schema and returns both
 * sums in bytes as a SpaceSizes. The two queries run one after the other on one pooled connection,
 * which the finally block hands back, and any SQLException leaves as a RuntimeException.
 */
package com.zensario.system.domain;

import com.zensario.base.tool.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class H2SpaceReader extends SpaceReader {

    /**
     * H2からテーブルとインデックスの容量を読み取る
     * @return データベースから読み取ったテーブルとインデックスの容量をバイト単位で表したインスタンス
     */
    @Override
    public final SpaceSizes measure() {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();

            // PUBLICスキーマの全テーブルの容量を合計する
            long tableBytes = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT TABLE_NAME, DB_OBJECT_TOTAL_SIZE('TABLE', TABLE_SCHEMA, TABLE_NAME) AS TOTAL_BYTES "
                  + " FROM INFORMATION_SCHEMA.TABLES "
                  + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // DB_OBJECT_TOTAL_SIZE gives the byte size of each table; a NULL result
                        // reads as 0 through getLong, so it adds nothing.
                        tableBytes = tableBytes + rs.getLong(2);
                    }
                }
            }

            // PUBLICスキーマの全インデックスの容量を合計する
            long indexBytes = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT INDEX_NAME, DB_OBJECT_TOTAL_SIZE('INDEX', TABLE_SCHEMA, INDEX_NAME) AS TOTAL_BYTES "
                  + " FROM INFORMATION_SCHEMA.INDEXES "
                  + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // Indexes are summed the same way as tables; the ORDER BY only fixes the
                        // row order and does not change the total.
                        indexBytes = indexBytes + rs.getLong(2);
                    }
                }
            }
            return new SpaceSizes(tableBytes, indexBytes);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionPool.releaseConnection(connection);
        }
    }
}
