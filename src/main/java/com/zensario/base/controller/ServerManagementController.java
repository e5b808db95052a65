package com.zensario.base.controller;

import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.TableCompressor;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.TreeMap;

/**
 * Server management pages of the admin menu: the server's properties, and the tables of the
 * embedded Derby database, one of which can be compressed.
 */
public class ServerManagementController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult property() {
		JsonArray properties = new JsonArray();
		// The TreeMap copy sorts the properties by name, and the page is built from that snapshot.
		new TreeMap<>(System.getProperties()).forEach((name, value) -> properties.addObject(property -> {
			property.putString("name", name.toString());
			property.putString("value", value.toString());
		}));
		return new ViewResult("ServerProperty", properties);
	}

	/**
	 * The tables of schema DATABASE, with the bytes their pages take and the bytes of their free
	 * pages, which compressing gives back.
	 */
	@SneakyThrows
	@AccessControl2(roles = Role.ADMIN)
	public ViewResult derby() {
		JsonArray tables = new JsonArray();
		// The connection is declared outside the try so that finally releases it even when the
		// query fails. It is still null if acquiring failed.
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();
			// The page counts are multiplied by the page size to give bytes: 12 pages of 4096 give
			// 49152. Each sum covers every SpaceTable row of the table, its indexes included.
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT T.TABLENAME, (SELECT SUM(NUMALLOCATEDPAGES * PAGESIZE) FROM new org.apache.derby.diag.SpaceTable('DATABASE', T.TABLENAME) X),"
					+ " (SELECT SUM(NUMFREEPAGES * PAGESIZE) FROM new org.apache.derby.diag.SpaceTable('DATABASE', T.TABLENAME) X)"
					+ " FROM SYS.SYSTABLES T JOIN SYS.SYSSCHEMAS S ON T.SCHEMAID = S.SCHEMAID"
					+ " WHERE S.SCHEMANAME = 'DATABASE' AND T.TABLETYPE = 'T' ORDER BY T.TABLENAME");
					ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					JsonObject table = new JsonObject();
					table.putString("name", rs.getString(1));
					// getLong gives 0 for an SQL NULL, so a sum with no rows shows as 0.
					table.putLong("size", rs.getLong(2));
					table.putLong("freeSize", rs.getLong(3));
					tables.addValue(table);
				}
			}
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
		return new ViewResult("Derby", tables);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void compress(String tableName) {
		TableCompressor.compressTable(tableName);
	}

}
