/*
 * Computes the data and index size of every user table from SQL Server's SYSINDEXES and SYSOBJECTS
 * catalog views and returns their sums as a SpaceSizes. One query on a pooled connection does the
 * work, and the loop only adds up the per-table rows.
 */
package com.zensario.system.domain;

import com.zensario.base.tool.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class SqlServerSpaceReader extends SpaceReader {
    @Override
    public final SpaceSizes measure() {
        Connection connection = null;
        try {
            connection = ConnectionPool.acquireConnection();
            // The inner branches take data and used pages from each table's heap or clustered row
            // (INDID below 2), and used pages from its text/image row (INDID 255), counted as
            // data. The outer query adds these per table and multiplies by the 8192-byte page,
            // with index size being used minus data, so DATA 10 and USED 14 pages give 81920 and
            // 32768 bytes.
            try (PreparedStatement statement = connection.prepareStatement(
                    " SELECT OBJECT_NAME(TMP.ID) AS NAME, "
                  + "       SUM(CONVERT(BIGINT, TMP.DATA)) * 8192 AS DATA_SIZE, "
                  + "       (SUM(CONVERT(BIGINT, TMP.USED)) - SUM(CONVERT(BIGINT, TMP.DATA))) * 8192 AS INDEX_SIZE "
                  + "FROM ( "
                  + "      SELECT OBJ.ID AS ID, "
                  + "             SUM(CONVERT(BIGINT, DPAGES)) AS DATA, "
                  + "             ISNULL(SUM(USED), 0) AS USED "
                  + "      FROM SYSINDEXES IND JOIN SYSOBJECTS OBJ ON IND.ID = OBJ.ID "
                  + "      WHERE OBJ.XTYPE='U' AND IND.INDID < 2 "
                  + "      GROUP BY OBJ.ID "
                  + "    UNION "
                  + "      SELECT OBJ.ID AS ID, "
                  + "             ISNULL(SUM(CONVERT(BIGINT, USED)), 0) AS DATA, "
                  + "             ISNULL(SUM(CONVERT(BIGINT, USED)), 0) AS USED "
                  + "      FROM SYSINDEXES IND JOIN SYSOBJECTS OBJ ON IND.ID = OBJ.ID "
                  + "      WHERE OBJ.XTYPE='U' AND IND.INDID = 255 "
                  + "      GROUP BY OBJ.ID "
                  + "      ) AS TMP GROUP BY TMP.ID")) {
                try (ResultSet rs = statement.executeQuery()) {
                    long tableBytes = 0;
                    long indexBytes = 0;
                    while (rs.next()) {
                        tableBytes = tableBytes + rs.getLong("DATA_SIZE");
                        indexBytes = indexBytes + rs.getLong("INDEX_SIZE");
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
