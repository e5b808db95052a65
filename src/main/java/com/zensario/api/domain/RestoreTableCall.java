/*
 * Restores rows into a database table from a JSON body holding a tableName and a values array. The
 * table must exist in the registered schema, and its column list drives both the INSERT text and
 * the parameter binding. For chapter-element revision tables, a second pass writes the newest
 * surviving revision of each element into the base table.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.schema.Column;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

public class RestoreTableCall extends ApiRequestHandler {

	@Override
	public void execute() {
		// getRequiredString is expected to fail when tableName is absent, so it is not checked for
		// blank here.
		JsonObject json = getJsonBody();
		String tableName = json.getRequiredString("tableName");

		DatabaseSchema schema = SchemaRegistry.getInstance().getSchema();
		TableDefinition table = schema.getTable(tableName);
		// An unknown table is reported as ERROR_404 with the table name, and nothing is inserted.
		if (table == null) {
			addErrorMessage(ErrorType.ERROR_404, tableName);
			return;
		}
		insertRows(table, json);

		// Matches the R_CHAPTER_ELEMENT revision tables ending in R but not those ending in L_R.
		// Only these are also rebuilt into their base table.
		if (tableName.startsWith("R_CHAPTER_ELEMENT") && tableName.endsWith("R") && !tableName.endsWith("L_R")) {
			// Keeps one row per R_CHAPTER_ELEMENT_ID, choosing the one with the largest
			// R_CREATE_TIME. On a tie, the row seen first stays. For example, rows for element e1
			// at times 5, 9 and 7 leave the row with time 9.
			HashMap<String, JsonObject> map = new HashMap<>();
			json.forEachObject("values", object -> {
				String elementId = object.getString("R_CHAPTER_ELEMENT_ID");
				if (map.containsKey(elementId)) {
					long createTime= object.getLong("R_CREATE_TIME");
					long oldTime = map.get(elementId).getLong("R_CREATE_TIME");
					if (createTime > oldTime) {
						map.put(elementId, object);
					}
				} else {
					map.put(elementId, object);
				}
			});

			// replace removes every "_R" in the name. For example, R_CHAPTER_ELEMENT_R becomes
			// R_CHAPTER_ELEMENT.
			String baseTableName = tableName.replace("_R", "");
			insertRows(schema.getTable(baseTableName), JsonConverter.buildObject(object -> {
				object.putString("tableName", baseTableName);
				object.putArray("values", array -> map.values().forEach(object1 -> {
					// The newest revision is skipped if its R_REVISION_TYPE is DELETE, so a
					// deleted element gets no base row. Otherwise the element id is copied into
					// R_ID, which changes the JSON object from the request in place.
					if (!"DELETE".equals(object1.getString("R_REVISION_TYPE"))) {
						object1.putString("R_ID", object1.getString("R_CHAPTER_ELEMENT_ID"));
						array.addValue(object1);
					}
				}));
			}));
		}
	}

	/**
	 * Opens one prepared INSERT for the table and binds every column of each object in values, in
	 * schema column order. Rows are sent in batches of 200. SQL errors are rethrown as
	 * RuntimeException, and the connection is always returned to the pool.
	 */
	private void insertRows(TableDefinition table, JsonObject json) {
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();

			PreparedStatement statement = connection.prepareStatement(buildInsertSql(table));
			List<Column> columns = table.getColumns();

			int count = 0;
			JsonArray batch = json.getArray("values");
			for (int i = 0; i < batch.size(); i++) {
				JsonObject value = batch.getObjectAt(i);
				for (int j = 0; j < columns.size(); j++) {
					Column column = columns.get(j);
					String name = column.getName();
					int sqlType = column.getJdbcType();
					Object p = null;
					// Only INTEGER, BIGINT, VARCHAR, CLOB and TIMESTAMP are read from the JSON. A
					// column of any other JDBC type is bound as null.
					switch (sqlType) {
						case Types.INTEGER: {
							p = value.getInt(name);
							break;
						}
						case Types.BIGINT: {
							p = value.getLong(name);
							break;
						}
						case Types.VARCHAR:
						case Types.CLOB: {
							p = value.getString(name);
							break;
						}
						case Types.TIMESTAMP: {
							// Timestamps are given as epoch milliseconds in the JSON.
							p = new Timestamp(value.getLong(name));
							break;
						}
					}
					statement.setObject(j + 1, p);
				}
				statement.addBatch();
				count++;
				// Every 200 rows the batch is executed and cleared, so memory stays bounded. For
				// 450 rows, flushes happen at 200 and 400.
				if (count % 200 == 0) {
					statement.executeLargeBatch();
					statement.clearBatch();
				}
			}
			// Sends the remaining rows, for example the last 50 of 450. When the count is an exact
			// multiple of 200, the last flush inside the loop already sent everything.
			if (count % 200 != 0) {
				statement.executeLargeBatch();
				statement.clearBatch();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on both success and failure. connection may still be null here if
			// acquireConnection threw.
			ConnectionPool.releaseConnection(connection);
		}
	}

	/**
	 * Column names come from the schema, in the same order as table.getColumns, so placeholder n
	 * lines up with setObject(n) in insertRows.
	 */
	private static String buildInsertSql(TableDefinition table) {
		// INSERT INTO TB1(A, B) VALUES(?, ?)
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getName()).append("(");
		List<Column> columns = table.getColumns();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columns.get(i).getName());
		}
		sql.append(") VALUES(");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append("?");
		}
		sql.append(")");
		return sql.toString();
	}
}
