/*
 * Admin-only endpoints that let a client browse the application's database through JDBC metadata.
 * They return a fixed tree with one database node and one tables node, then the table list, and
 * for the table named by pathSegment(3) its columns, indexes and primary-key columns. Each
 * metadata method borrows a pool connection, copies one DatabaseMetaData result set into a JSON
 * array of flat objects, and returns it. Try-with-resources closes the result set before the
 * finally block hands the connection back, so nothing is held between calls. @SneakyThrows lets
 * SQLException escape without being declared.
 */
package com.zensario.query.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.query.QueryType;

import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class DatabaseExplorerController extends BaseController {

	@AccessControl2(roles = { Role.ADMIN })
	public JsonArray datasources() {
		// Builds a static one-entry tree without touching the database; the TABLES child has no
		// id, only a translated label.
		JsonArray root = new JsonArray();
		root.addObject(object -> {
			object.putEnum("type", QueryType.DATABASE);
			object.putString("id", "3Rabbitz");
			object.putString("name", "3Rabbitz");
			object.putArray("children", array -> {
				array.addObject(object2 -> {
					object2.putEnum("type", QueryType.TABLES);
					object2.putString("name", I18n.translate("label.query_table"));
				});
			});
		});
		return root;
	}

	@SneakyThrows
	@AccessControl2(roles = { Role.ADMIN })
	public JsonArray tables() {
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			// Null catalog and schema leave those unrestricted, and "%" matches every table name;
			// the "TABLE" type filter leaves out views and other object types.
			try (ResultSet resultSet = metaData.getTables(null, null, "%", new String[] { "TABLE" })) {
				JsonArray array = new JsonArray();
				while (resultSet.next()) {
					JsonObject object = new JsonObject();
					object.putString("name", resultSet.getString("TABLE_NAME"));
					array.addValue(object);
				}
				return array;
			}
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
	}

	@SneakyThrows
	@AccessControl2(roles = { Role.ADMIN })
	public JsonArray columns() {
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			// The table name is a JDBC name pattern here, so a "_" or "%" in it can match other
			// tables as well.
			try (ResultSet resultSet = metaData.getColumns(null, null, pathSegment(3), null)) {
				JsonArray array = new JsonArray();
				while (resultSet.next()) {
					JsonObject object = new JsonObject();
					object.putString("name", resultSet.getString("COLUMN_NAME"));
					object.putString("type", resultSet.getString("TYPE_NAME"));
					object.putInt("size", resultSet.getInt("COLUMN_SIZE"));
					// Only columnNullable maps to true; columnNoNulls and columnNullableUnknown
					// both become false.
					object.putBoolean("nullable", resultSet.getShort("NULLABLE") == DatabaseMetaData.columnNullable);
					object.putString("defaultValue", resultSet.getString("COLUMN_DEF"));
					object.putString("remarks", resultSet.getString("REMARKS"));
					array.addValue(object);
				}
				return array;
			}
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
	}

	@SneakyThrows
	@AccessControl2(roles = { Role.ADMIN })
	public JsonArray indexes() {
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			// unique=false lists non-unique as well as unique indexes, and approximate=false asks
			// for accurate data. Each row is one column of an index, so a two-column index yields
			// two entries with the same name, and any statistics row comes back with a null name.
			try (ResultSet resultSet = metaData.getIndexInfo(null, null, pathSegment(3), false, false)) {
				JsonArray array = new JsonArray();
				while (resultSet.next()) {
					JsonObject object = new JsonObject();
					object.putString("name", resultSet.getString("INDEX_NAME"));
					object.putString("column", resultSet.getString("COLUMN_NAME"));
					object.putBoolean("nonUnique", resultSet.getBoolean("NON_UNIQUE"));
					array.addValue(object);
				}
				return array;
			}
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
	}

	@SneakyThrows
	@AccessControl2(roles = { Role.ADMIN })
	public JsonArray constraints() {
		// Only primary-key columns are read, so a table without a primary key yields an empty
		// array.
		String name = pathSegment(3);
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, name)) {
				JsonArray array = new JsonArray();
				while (resultSet.next()) {
					JsonObject object = new JsonObject();
					object.putString("name", resultSet.getString("PK_NAME"));
					object.putString("column", resultSet.getString("COLUMN_NAME"));
					// KEY_SEQ is the column's 1-based position within the key, sent as a string,
					// e.g. "2" for the second column of a composite key.
					object.putString("seq", resultSet.getString("KEY_SEQ"));
					array.addValue(object);
				}
				return array;
			}
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
	}

}
