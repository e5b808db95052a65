/*
 * Sums, from the current user's segments, the bytes of tables and of indexes whose names start
 * with R_, and returns both as a SpaceSizes. Rows are grouped by segment name and type and then
 * split into the two totals by type.
 */
package com.zensario.system.domain;

import com.zensario.base.tool.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class OracleSpaceReader extends SpaceReader {
    /**
     * Oracleからテーブルとインデックスの容量を読み取る<br>
     * 名前が接頭辞「R_」で始まるセグメントを対象とする
     * @return データベースから読み取ったテーブルとインデックスの容量をバイト単位で表したインスタンス
     */
    @Override
    public final SpaceSizes measure() {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            try (PreparedStatement statement = connection.prepareStatement(
                     "SELECT SEGMENT_NAME,"
                  + "       SEGMENT_TYPE,"
                  + "       SUM(BYTES) AS S "
                  + " FROM USER_SEGMENTS"
                  + " WHERE SEGMENT_NAME LIKE 'R#_%' ESCAPE '#'"
                  + " GROUP BY SEGMENT_NAME,SEGMENT_TYPE")) {
                try (ResultSet rs = statement.executeQuery()) {
                    long tableBytes = 0;
                    long indexBytes = 0;
                    while (rs.next()) {
                        String type = rs.getString("SEGMENT_TYPE");
                        // Segments of any type other than TABLE or INDEX are read but counted in
                        // neither total.
                        if ("TABLE".equals(type)) {
                            tableBytes += rs.getLong("S");
                        }
                        else if ("INDEX".equals(type)) {
                            indexBytes += rs.getLong("S");
                        }
                    }
                    return new SpaceSizes(tableBytes, indexBytes);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            ConnectionPool.releaseConnection(connection);
        }
    }
}
