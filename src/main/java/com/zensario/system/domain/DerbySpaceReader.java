/*
 * Sums the on-disk size of every table listed in Derby's system catalog and returns it as a
 * SpaceSizes, with the index size fixed at -1 because no index figure is read. One pooled
 * connection serves the single query and is handed back in the finally block.
 */
package com.zensario.system.domain;

import com.zensario.base.tool.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class DerbySpaceReader extends SpaceReader {
    /**
     * Derbyからテーブルの容量を読み取る<br>
     * テーブルの容量は合計したサイズが返され、インデックスの容量は読み取らずに-1が返される
     * @return データベースから読み取った容量をバイト単位で表したインスタンス
     */
    @Override
    public final SpaceSizes measure() {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            long tableBytes = 0;

            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT TABLENAME,       (SELECT SUM(NUMALLOCATEDPAGES * PAGESIZE) FROM new org.apache.derby.diag.SpaceTable('DATABASE', T.TABLENAME) X) "
                  + " FROM SYS.SYSTABLES T "
                  + " ORDER BY TABLENAME")) {
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // Column 2 is the per-table subquery sum of allocated pages times page
                        // size; a NULL there reads as 0 through getLong.
                        tableBytes = tableBytes + rs.getLong(2);
                    }
                    return new SpaceSizes(tableBytes, -1);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        finally {
            ConnectionPool.releaseConnection(connection);
        }
    }
}
